/**
 * Holds one name and score and writes them as a fixed 14-character string: the trimmed name cut or
 * space-padded to 10 characters, then the decimal score cut or padded to 4, e.g. Ann and 250 give
 * "Ann       250 ".
 */
class ScoreEntry {
    String name;
    
    int score;
    
    // Fixed-width record: 10 bytes of name and 4 bytes of score, padded with spaces.
    public final String toString() {
      byte[] nameBytes = new byte[10];
      byte[] scoreBytes = new byte[4];
      String trimmedName = this.name.trim();
      String scoreText = Integer.toString(this.score);
      int i;
      for (i = 0; i < 10 && i < trimmedName.length(); i++)
        nameBytes[i] = (byte)trimmedName.charAt(i); 
      for (; i < 10; i++)
        nameBytes[i] = 32; 
      for (i = 0; i < 4 && i < scoreText.length(); i++)
        scoreBytes[i] = (byte)scoreText.charAt(i); 
      for (; i < 4; i++)
        scoreBytes[i] = 32; 
      return (new StringBuffer(String.valueOf(new String(nameBytes)))).append(new String(scoreBytes)).toString();
    }
  }
