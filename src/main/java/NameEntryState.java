import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameEntryState extends Form implements GameScreen, CommandListener {
	TextField nameField = null;

	Command[] startCommands = { new Command("开始", Command.OK, 1) };

	public NameEntryState() {
		super("姓名");
		buildForm();
	}

	public final void buildForm() {
		// The field takes at most 10 characters of any input.
		this.nameField = new TextField("斗士姓名:", null, 10, TextField.ANY);
		addCommand(this.startCommands[0]);
		setCommandListener(this);
		append(this.nameField);
	}

	// Method of GameScreen interface start.
	public final void onEnter() {
		// This clears the text left over from the last visit.
		this.nameField.setChars(null, 0, 0);
		BogorsCastle.display.setCurrent(this);
	}

	/**
	 * @see GameScreen#onExit()
	 */
	public final void onExit() {
	}

	/**
	 * @see GameScreen#getName()
	 */
	public final String getName() {
		return "Name";
	}

	// Method of GameScreen interface end.

	// Method of CommandListener interface start.
	/**
	 * @see CommandListener#commandAction(Command, Displayable)
	 */
	public final void commandAction(Command command, Displayable screen) {
		if (command == this.startCommands[0]) {
			BogorsCastle.playerName = nameField.getString();
			// Trimming comes before the cut so that leading spaces do not use up the 10
			// characters. Math.min keeps substring in range for shorter names.
			BogorsCastle.playerName = BogorsCastle.playerName.trim();
			BogorsCastle.playerName = BogorsCastle.playerName.substring(0, Math
					.min(BogorsCastle.playerName.length(), 10));
			((ScoreCanvas) BogorsCastle.stateMachine.findState("Score")).loadScores();
			BogorsCastle.stateMachine.switchState("Score");
		}
	}
	// Method of CommandListener interface end.
}
