import org.junit.Test;
import org.microemu.MIDletBridge;

public class MidletExitTest {
    @Test
    public void exitInTheMenuEndsTheMidlet() throws Exception {
        Handset.start();
        Handset.command(Handset.intro.menuCommand);
        Handset.intro.menuIndex = 3;
        // the ended MIDlet's event thread takes no more work, so the command is not followed by idle()
        Handset.onEventThread(() -> Handset.display().commandAction(Handset.intro.selectCommand, Handset.intro));
        Handset.waitFor(() -> MIDletBridge.getMIDletContext(BogorsCastle.instance) == null, 5000);
    }
}
