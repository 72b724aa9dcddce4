/*
 * Checks ScoreCanvas through the texts that its paint draws, captured by TextRecorder instead of
 * read back as pixels. One test paints a standalone canvas to check that scrolling keeps the
 * screen full. The other goes from a stored table through the Score state to the exit command,
 * which saves the table and ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScoreScreenTest {
    /** Keeps the texts that a paint draws. */
    static class TextRecorder extends Graphics {
        final List<String> texts = new ArrayList<String>();

        /**
         * Texts are kept in paint order: by the lists asserted below, indexes 0 and 1 are the two
         * header lines and the rows start at index 2.
         */
        public void drawString(String text, int x, int y, int anchor) {
            texts.add(text);
        }
    }

    static List<String> paint(final ScoreCanvas score) throws Exception {
        final TextRecorder recorder = new TextRecorder();
        Handset.onEventThread(() -> score.paint(recorder));
        return recorder.texts;
    }

    @Test
    public void scrollingPastTheFirstScreenfulStillFillsTheScreen() throws Exception {
        Handset.start();
        final ScoreCanvas score = new ScoreCanvas();
        for (int i = 0; i < 29; i++) {
            // Twenty-nine rows, with scores from 900 down to 872.
            score.scores.addElement(ScoreTest.entry("P" + i, 900 - i));
        }
        final TextRecorder top = new TextRecorder();
        score.paint(top);
        // With row 12 selected the list starts at P12, shown as rank 13, score 888 in four digits,
        // and name. The count of texts must match the unscrolled paint.
        score.selectedIndex = 12;
        final TextRecorder scrolled = new TextRecorder();
        score.paint(scrolled);
        assertEquals("13 0888 P12", scrolled.texts.get(2));
        assertEquals(top.texts.size(), scrolled.texts.size());
    }

    @Test
    public void scoreScreenListsThePlayerByScoreScrollsAndExitSaves() throws Exception {
        Handset.start();
        // The player's 120 is placed between the stored 500 and 100, and the selected row is
        // marked with '>' and '<'.
        Scores.store("AAA       0500", "CCC       0100");
        BogorsCastle.playerName = "BBB";
        BogorsCastle.score = 120;
        final ScoreCanvas score = (ScoreCanvas) BogorsCastle.stateMachine.findState("Score");
        Handset.onEventThread(() -> {
            score.loadScores();
            BogorsCastle.stateMachine.switchState("Score");
        });
        Handset.waitFor(() -> Handset.display().getCurrent() == score, 2000);
        assertEquals(Arrays.asList("得分 120", "最高分 120", "1 0500 AAA", "2>0120<BBB", "3 0100 CCC"), paint(score));

        // After three presses down the first row drawn is BBB's, and one press up brings AAA's
        // back into view.
        for (int i = 0; i < 3; i++) {
            Handset.key(6);
        }
        assertEquals("2>0120<BBB", paint(score).get(2));
        Handset.key(1);
        assertEquals("1 0500 AAA", paint(score).get(2));

        // the ended MIDlet's event thread takes no more work, so no idle() after the command
        Handset.onEventThread(() -> Handset.display().commandAction(score.exitCommand, score));
        Handset.waitFor(() -> MIDletBridge.getMIDletContext(BogorsCastle.instance) == null, 5000);
        // The rows are written back in score order, with the score left-aligned in four
        // characters.
        assertEquals(Arrays.asList("AAA       500 ", "BBB       120 ", "CCC       100 "), Scores.stored());
    }
}
