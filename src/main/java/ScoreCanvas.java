/*
 * Shows the score screen: the current score, the player's best, and a ranked list that mixes
 * stored scores with the player's best, scrolled one row at a time. Scores are kept in a record
 * store as 14-byte ScoreEntry records. loadScores() reads them, leaving the player's own record
 * out of the list and folding it into bestScore. writeScores() rewrites the whole store with the
 * player's entry inserted, and insertEntry() keeps the list in descending order. Leaving by either
 * exit or menu saves first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreCanvas extends Canvas implements GameScreen, CommandListener {
  /**
   * Stored entries, highest first as placed by insertEntry().
   */
  Vector scores = null;
  
  /**
   * The player's best, raised from BogorsCastle.score on entry and from the store on load.
   */
  int bestScore = 0;
  
  /**
   * First rank row shown; paint() clamps it to the list size.
   */
  int selectedIndex = 0;
  
  /**
   * Reused entry that carries the player's record in writeScores().
   */
  ScoreEntry pending = new ScoreEntry();
  
  Command exitCommand = new Command("退出", Command.OK, 1);
  
  Command menuCommand = new Command("菜单", Command.BACK, 1);
  
  /**
   * Reads characters 0 to 9, trimmed, as the name and 10 to 13, trimmed, as the score, e.g. "Ann
   * 120 " gives Ann and 120; a non-numeric score throws NumberFormatException.
   */
  public final ScoreEntry parseEntry(String text) {
    ScoreEntry scoreEntry = new ScoreEntry();
    scoreEntry.name = text.substring(0, 10).trim();
    scoreEntry.score = Integer.valueOf(text.substring(10, 14).trim()).intValue();
    return scoreEntry;
  }
  
  public ScoreCanvas() {
    resetScores();
  }
  
  public final void resetScores() {
    this.scores = new Vector();
  }
  
  /**
   * Starts the list at the top and keeps the larger of the stored best and the latest game score,
   * e.g. a best of 300 and a score of 450 gives 450.
   */
  public final void onEnter() {
    this.selectedIndex = 0;
    BogorsCastle.doNothing();
    this.bestScore = Math.max(this.bestScore, BogorsCastle.score);
    BogorsCastle.display.setCurrent(this);
    BogorsCastle.playMusic(4, 1);
    addCommand(this.exitCommand);
    addCommand(this.menuCommand);
    setCommandListener(this);
  }
  
  public final void saveScores() {
    writeScores();
  }
  
  public final void onExit() {}
  
  public final String getName() {
    return "Score";
  }
  
  /**
   * Draws two header lines, then a clipped panel below them with the ranked list starting at row
   * selectedIndex, and a scroll bar on the right edge.
   */
  protected final void paint(Graphics g) {
    int lineIndex = 0;
    boolean record = true;
    g.setClip(0, 0, 176, 182);
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(font);
    int lineHeight = font.getHeight() + 1;
    g.setColor(2035978);
    g.fillRect(0, 0, 176, 182);
    g.setColor(15332336);
    g.drawString("得分 " + BogorsCastle.score, 1, lineIndex++ * lineHeight + 1, 20);
    g.drawString("最高分 " + this.bestScore, 1, lineIndex++ * lineHeight + 1, 20);
    g.setColor(5260339);
    // The panel starts half a line below the headers, and clipHeight leaves one line free at the
    // bottom.
    int clipY = lineIndex * lineHeight + lineHeight / 2;
    int clipHeight = 182 - (lineIndex + 1) * lineHeight - lineHeight / 2;
    g.setClip(0, clipY, 176, clipHeight);
    g.fillRect(0, clipY, 176, 182);
    g.setColor(15332336);
    clipY += lineHeight / 2;
    g.setClip(0, clipY, 176, clipHeight - lineHeight / 2);
    int count = 0;
    int itemCount = (this.scores.size() < 100) ? this.scores.size() : 100;
    if (this.selectedIndex >= itemCount)
      this.selectedIndex = itemCount - 1; 
    if (this.selectedIndex < 0)
      this.selectedIndex = 0; 
    // With no stored scores, the player's best is shown alone as rank 1.
    if (this.scores.size() == 0) {
      String s1 = BogorsCastle.toPaddedString(this.bestScore);
      String s2 = BogorsCastle.playerName;
      g.drawString((new StringBuffer("1>")).append(s1).append("<").append(s2).toString(), 1, clipY, 20);
      itemCount = 1;
    } else {
      int i = 0;
      int j = 0;
      // Merges the player's best into the list: at the first stored entry it beats, a marked row
      // is emitted without advancing i, so later entries move down one rank. j counts ranks, and
      // rows before selectedIndex are skipped. E.g. stored 500 and 200 with a best of 300 give
      // rank 1 for 500, rank 2 for the player, rank 3 for 200.
      while (count * lineHeight < 182 && i < itemCount) {
        ScoreEntry scoreEntry = (ScoreEntry)this.scores.elementAt(i);
        String str;
        if (record && this.bestScore > scoreEntry.score) {
          str = (new StringBuffer(String.valueOf(Integer.toString(j + 1)))).append(">").append(BogorsCastle.toPaddedString(this.bestScore)).append("<").append(BogorsCastle.playerName).toString();
          record = false;
        } else {
          str = (new StringBuffer(String.valueOf(Integer.toString(j + 1)))).append(" ").append(BogorsCastle.toPaddedString(scoreEntry.score)).append(" ").append(scoreEntry.name).toString();
          i++;
        } 
        if (j >= this.selectedIndex) {
          g.drawString(str, 1, clipY + count * lineHeight, 20);
          count++;
        } 
        j++;
      } 
      // When the best is below every stored entry, it is appended after them.
      if (record) {
        String str = (new StringBuffer(String.valueOf(Integer.toString(j + 1)))).append(">").append(BogorsCastle.toPaddedString(this.bestScore)).append("<").append(BogorsCastle.playerName).toString();
        if (j >= this.selectedIndex) {
          g.drawString(str, 1, clipY + count * lineHeight, 20);
          count++;
        } 
      } 
      // Shown when stored entries remain after the loop, whether cut off by screen height or by
      // the 100-entry cap.
      if (i < this.scores.size() && 
        j >= this.selectedIndex) {
        g.drawString("...", 1, clipY + count * lineHeight, 20);
        count++;
      } 
      // lineHeight now holds the total list height, which sizes the scroll thumb below.
      lineHeight = itemCount * lineHeight;
    } 
    g.setColor(90, 243, 249);
    g.fillRect(176 - 2, clipY, 2, clipHeight);
    g.setColor(96, 163, 254);
    g.fillRect(176 - 2, clipY + this.selectedIndex * clipHeight / itemCount, 2, clipHeight * clipHeight / lineHeight);
  }
  
  protected final void keyPressed(int keyCode) {
    // Both exit and menu save before leaving.
    if (keyCode == KEY_NUM3 || keyCode == 22) {
      saveScores();
      BogorsCastle.instance.notifyDestroyed();
    } else if (keyCode == KEY_NUM6 || keyCode == 21) {
      saveScores();
      BogorsCastle.stateMachine.switchState("Intro");
    } else if (keyCode == 6) {
      this.selectedIndex++;
      repaint();
    } else if (keyCode == 1) {
      this.selectedIndex--;
      repaint();
    } 
  }
  
  /**
   * Rebuilds the list from records 1 to 29. Records that are not 14 bytes long or fail to parse
   * are skipped, a missing store leaves the list empty, and true is returned in every case.
   */
  public final boolean loadScores() {
    this.scores.removeAllElements();
    try {
      RecordStore recordStore = RecordStore.openRecordStore("BogorsCastleScores", false);
      try {
        for (int recordIndex = 1; recordIndex <= recordStore.getNumRecords() && recordIndex < 30; recordIndex++) {
          byte[] data = recordStore.getRecord(recordIndex);
          if (data.length == 14)
            try {
              ScoreEntry scoreEntry = parseEntry(new String(data));
              // The player's own record is not listed; it only raises bestScore, which paint()
              // merges in as a marked row.
              if (scoreEntry.name.equals(BogorsCastle.playerName)) {
                if (this.bestScore < scoreEntry.score)
                  this.bestScore = scoreEntry.score; 
              } else {
                insertEntry(scoreEntry);
              } 
            } catch (Exception exception) {} 
        } 
      } finally {
        recordStore.closeRecordStore();
      } 
    } catch (RecordStoreException recordStoreException) {}
    return true;
  }
  
  /**
   * Deletes the store and writes it anew. The player's entry with bestScore is inserted in rank
   * order, then up to 30 entries are added. Store errors are swallowed, and true is returned.
   */
  public final boolean writeScores() {
    try {
      RecordStore.deleteRecordStore("BogorsCastleScores");
    } catch (RecordStoreException recordStoreException) {}
    this.pending.name = BogorsCastle.playerName;
    this.pending.score = this.bestScore;
    insertEntry(this.pending);
    try {
      RecordStore recordStore = RecordStore.openRecordStore("BogorsCastleScores", true);
      try {
        for (int recordIndex = 0; recordIndex < this.scores.size() && recordIndex < 30; recordIndex++) {
          ScoreEntry scoreEntry = (ScoreEntry)this.scores.elementAt(recordIndex);
          byte[] data = scoreEntry.toString().getBytes();
          // Each record is 14 bytes, matching the length check in loadScores().
          recordStore.addRecord(data, 0, 14);
        } 
      } finally {
        recordStore.closeRecordStore();
      } 
    } catch (RecordStoreException recordStoreException) {}
    return true;
  }
  
  // Inserts the entry before the first lower score within the first 20 entries, else appends it.
  private final int insertEntry(ScoreEntry scoreEntry) {
    // E.g. for scores 500 and 300, a new 400 goes in at index 1; an equal score goes after the
    // existing ones.
    int i = 0;
    for (i = 0; i < this.scores.size() && i < 20; i++) {
      ScoreEntry current = (ScoreEntry)this.scores.elementAt(i);
      if (scoreEntry.score > current.score) {
        this.scores.insertElementAt(scoreEntry, i);
        return i;
      } 
    } 
    this.scores.addElement(scoreEntry);
    return i;
  }
  
  /**
   * The soft commands reuse the key handlers: exit acts as key 22, menu as key 21.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command == this.exitCommand) {
      keyPressed(22);
    } else if (command == this.menuCommand) {
      keyPressed(21);
    } 
  }
}
