/*
 * Holds the game's four screens in one list and switches between them by name. The old screen's
 * onExit runs before the new screen's onEnter. currentIndex stays -1 until the first switch, so
 * that first switch runs no onExit.
 */
import java.util.Vector;

public class StateMachine {

	public Vector states = new Vector();// List of states.
	int currentIndex;// Index of the active state.

	public StateMachine() {
		registerStates();
	}

	/**
	 * An unknown name throws rather than returning false, so the result is always true.
	 */
	public final boolean switchState(String name) {
		int index = indexOfState(name);
		if (index != -1) {
			return enterStateAt(index);
		}
		throw new RuntimeException(
				"C:/Projekte/bogorscastle2/repos-bogorscastle/src/StateMachine.java(24) : StateMachine::setState() : Unable to switch to state "
						+ name + "!");
	}

	public final boolean enterStateAt(int index) {
		GameScreen state = (GameScreen) this.states.elementAt(index);
		// Switching to the active screen still runs its onExit, then its onEnter.
		if (this.currentIndex != -1) {
			((GameScreen) states.elementAt(this.currentIndex)).onExit();
		}
		this.currentIndex = index;
		state.onEnter();
		return true;
	}

	public final GameScreen findState(String name) {
		int index = indexOfState(name);
		if (index != -1) {
			return (GameScreen) states.elementAt(index);
		}
		return null;
	}

	private void registerStates() {
		this.states.addElement(new ScoreCanvas());
		this.states.addElement(new NameEntryState());
		this.states.addElement(new IntroCanvas());
		this.states.addElement(new Level());
		this.currentIndex = -1;
	}

	private int indexOfState(String name) {
		for (int index = 0; index < this.states.size(); index++) {
			if (((GameScreen) this.states.elementAt(index)).getName().equals(
					name)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Call this only after a first switch, since currentIndex is -1 until then.
	 */
	public final GameScreen getCurrentState() {
		return (GameScreen) this.states.elementAt(this.currentIndex);
	}
}
