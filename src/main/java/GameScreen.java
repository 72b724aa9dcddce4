/**
 * A screen of the game that StateMachine can enter and leave. States are found by getName().
 */
public interface GameScreen {
	void onEnter();

	void onExit();

	String getName();
}
