import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class IntroCanvasTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Handset.start();
    }

    @Test
    public void startLoadsLevelOneAndReachesTheMenu() throws Exception {
        Handset.command(Handset.intro.menuCommand);
        assertEquals(4, Handset.intro.state);
        assertSame(Handset.intro, Handset.display().getCurrent());
    }
}
