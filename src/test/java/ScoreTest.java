/*
 * Checks the score table of ScoreCanvas: the fixed 14-byte record, how loadScores filters and
 * orders rows and how it keeps the player's best, the cap on rows written, and the path from name
 * entry to the score screen. Scores sets and reads the record store directly around each case. The
 * tests share the started MIDlet and BogorsCastle's static fields, so each one sets the name and
 * score it relies on.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Handset.start();
    }

    @Test
    public void nameEntryLeadsToTheScoreScreenWithTheStoredTableLoaded() throws Exception {
        Scores.store("AAA       0500");
        BogorsCastle.score = 120;
        final NameEntryState name = (NameEntryState) BogorsCastle.stateMachine.findState("Name");
        final ScoreCanvas score = (ScoreCanvas) BogorsCastle.stateMachine.findState("Score");
        Handset.onEventThread(() -> BogorsCastle.stateMachine.switchState("Name"));
        Handset.waitFor(() -> Handset.display().getCurrent() == name, 2000);
        // The spaces are trimmed, as the check on playerName below shows.
        name.nameField.setString("  BBB  ");
        Handset.command(name.startCommands[0]);
        Handset.waitFor(() -> Handset.display().getCurrent() == score, 2000);
        assertEquals("BBB", BogorsCastle.playerName);
        // Only AAA's stored row is loaded here; BBB's 120 is written when the menu command leaves
        // the screen.
        assertEquals(1, score.scores.size());

        Handset.command(score.menuCommand);
        assertEquals(Arrays.asList("AAA       500 ", "BBB       120 "), Scores.stored());
        // the next start reads both rows back
        BogorsCastle.playerName = "CCC";
        // With the name CCC neither stored row is the player's own, so both are listed.
        ScoreCanvas next = new ScoreCanvas();
        next.loadScores();
        assertEquals(2, next.scores.size());
    }

    static ScoreEntry entry(String name, int score) {
        ScoreEntry entry = new ScoreEntry();
        entry.name = name;
        entry.score = score;
        return entry;
    }

    @Test
    public void aScoreEntryIsAFourteenByteRecord() {
        // The name is trimmed and padded to 10 characters and the score left-aligned in 4. A
        // 12-letter name is cut to 10, and 123456 is cut to its first four digits, 1234.
        assertEquals("Ann       7   ", entry(" Ann ", 7).toString());
        assertEquals("ABCDEFGHIJ1234", entry("ABCDEFGHIJKL", 123456).toString());
    }

    @Test
    public void loadScoresSkipsBadRecordsKeepsEqualScoresInOrderAndTheOwnRecordOnlyRaisesTheBest() throws Exception {
        // The row that is too short and the one with a non-digit in its score are skipped. The two
        // rows scored 100 keep their stored order, AAA before BBB. ME's own row is not listed but
        // sets bestScore to 900.
        Scores.store("AAA       0100", "short", "CCC       12x4", "BBB       0100", "ME        0900");
        BogorsCastle.playerName = "ME";
        ScoreCanvas score = new ScoreCanvas();
        score.loadScores();
        assertEquals(2, score.scores.size());
        assertEquals("AAA", ((ScoreEntry) score.scores.elementAt(0)).name);
        assertEquals("BBB", ((ScoreEntry) score.scores.elementAt(1)).name);
        assertEquals(900, score.bestScore);

        Scores.store("ME        0050");
        // Loading a lower own score of 50 leaves the best at 900.
        score.loadScores();
        assertEquals(0, score.scores.size());
        assertEquals(900, score.bestScore);
    }

    @Test
    public void atMostThirtyRecordsAreWritten() throws Exception {
        ScoreCanvas score = new ScoreCanvas();
        for (int i = 0; i < 40; i++) {
            // Forty rows scored from 1000 down, of which only the first 30 are written, starting
            // with the highest.
            score.scores.addElement(entry("P" + i, 1000 - i));
        }
        BogorsCastle.playerName = "ME";
        score.writeScores();
        assertEquals(30, Scores.stored().size());
        assertEquals("P0        1000", Scores.stored().get(0));
    }
}
