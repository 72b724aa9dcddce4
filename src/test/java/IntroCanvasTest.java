/*
 * Tests the intro canvas of the one MIDlet that Handset starts, after its loading bar has run. One
 * test checks that loading left level 1 read and the menu (state 4) showing. The others check that
 * the menu keys wrap over four entries, and that the two text pages clamp their scrolling and go
 * back to the menu. Before each test the menu command is fired, so a test never starts on a page
 * that an earlier test left open.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class IntroCanvasTest {
    static IntroCanvas intro;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Handset.start();
        intro = Handset.intro;
    }

    @Before
    public void openMenu() throws Exception {
        Handset.command(intro.menuCommand);
    }

    @Test
    public void startLoadsLevelOneAndReachesTheMenu() throws Exception {
        Level level = (Level) BogorsCastle.stateMachine.findState("Level");
        // The loading bar has already read level 1, whose size bytes are 10, 20, 5; a sortedDepth
        // that is set shows the drawing order was built as well.
        assertArrayEquals(new byte[] {10, 20, 5}, (byte[]) Handset.get(level, "levelSize"));
        assertNotNull(Handset.get(level, "sortedDepth"));
        assertEquals(4, intro.state);
        assertSame(intro, Handset.display().getCurrent());
    }

    @Test
    public void menuMovesAndWrapsWithUpDownAndTwoEight() throws Exception {
        intro.menuIndex = 0;
        // Traced from entry 0: key 1 (up) wraps to 3, key 6 (down) wraps back to 0, 56 ('8') moves
        // down to 1, and two presses of 50 ('2') go up 1 to 0 to 3.
        Handset.key(1);
        assertEquals(3, intro.menuIndex);
        Handset.key(6);
        assertEquals(0, intro.menuIndex);
        Handset.key(56);
        assertEquals(1, intro.menuIndex);
        Handset.key(50);
        Handset.key(50);
        assertEquals(3, intro.menuIndex);
    }

    @Test
    public void helpAndAboutPagesScrollAndGoBack() throws Exception {
        int[] menuIndexes = {1, 2};
        int[] pageStates = {3, 6};
        for (int i = 0; i < 2; i++) {
            intro.menuIndex = menuIndexes[i];
            Handset.command(intro.selectCommand);
            assertEquals(pageStates[i], intro.state);
            // Sixty presses are more than either page has lines, so the index must stop at
            // lineCount - 2; one press up then gives lineCount - 3.
            for (int line = 0; line < 60; line++) {
                Handset.key(6);
            }
            assertEquals(intro.lineCount - 2, intro.scrollIndex);
            Handset.key(1);
            assertEquals(intro.lineCount - 3, intro.scrollIndex);
            for (int line = 0; line < 60; line++) {
                Handset.key(1);
            }
            assertEquals(0, intro.scrollIndex);
            Handset.command(intro.backCommand);
            assertEquals(4, intro.state);
        }
    }
}
