/*
 * Tests the game's screen state machine. Switching to an unregistered name must throw a
 * RuntimeException and keep the current screen, and each switch must call the outgoing screen's
 * onExit before the incoming screen's onEnter. The handset is started once per class so that
 * BogorsCastle.stateMachine exists.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StateMachineTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Handset.start();
    }

    @Test
    public void anUnknownStateThrowsAndLeavesTheCurrentOne() {
        GameScreen current = BogorsCastle.stateMachine.getCurrentState();
        try {
            BogorsCastle.stateMachine.switchState("Castle");
            fail("no state is called Castle");
        } catch (RuntimeException expected) {
        }
        assertSame(current, BogorsCastle.stateMachine.getCurrentState());
    }

    @Test
    public void theOldStatesOnExitRunsBeforeTheNewOnesOnEnter() throws Exception {
        final StringBuffer log = new StringBuffer();
        StateMachine machine = new StateMachine();
        // Emptying the registered screens leaves only the two logging screens added below.
        machine.states.removeAllElements();
        for (final String name : new String[] {"A", "B"}) {
            machine.states.addElement(new GameScreen() {
                public void onEnter() {
                    log.append(name).append(" in, ");
                }

                public void onExit() {
                    log.append(name).append(" out, ");
                }

                public String getName() {
                    return name;
                }
            });
        }
        machine.switchState("A");
        machine.switchState("B");
        // Switching to B while B is current still exits and re-enters it, which gives the trailing
        // "B out, B in, ".
        machine.switchState("B");
        assertEquals("A in, A out, B in, B out, B in, ", log.toString());
    }
}
