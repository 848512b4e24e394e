/*
 * Runs the MIDlet's life cycle and screens on top of the static game logic in GameCanvas. startApp
 * builds the shared objects and a full-screen Canvas, then starts a thread that runs run() once
 * with action -2 to load resources and show the splash. Each menu choice sets action and starts a
 * new loop thread. That thread ticks GameCanvas.update and repaints every GameCanvas.speed
 * milliseconds until pause, gameOver or destroyApp clears loop. The Canvas paints according to
 * shown, and passes keys on only in play and splash. A finished game goes through a name TextBox
 * and a score Form, then back to the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the game, then joins the splash or gallery, the menu, play and the score
 * table.
 */
public final class Game extends MIDlet implements CommandListener, Runnable {

	/**
	 * Shared objects, set in startApp and in the loading run, that the other classes reach through
	 * these static fields.
	 */
	public static ScoreTable scoreTableInstance;
	public static SoundPlayer soundInstance;
	public static TextBundle textsInstance;
	public static KeyState keysInstance;
	public static Gfx gfxInstance;
	public static MessageBox messageBoxInstance;

	public static int screenWidth;
	public static int screenHeight;

	/** The soft-key panel that GameCanvas.drawHud draws in the bottom-right corner. */
	public static Font font;
	public static String label;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelMargin = 8;
	public static int messageHeight;

	/** The number of pictures won, kept in the record store "stage". */
	private static byte stage;

	/** What the Canvas shows: loading, splash (or gallery) or play. */
	private static final int LOADING = 0;
	private static final int SPLASH = 1;
	private static final int PLAY = 2;

	private Display display;
	private Screen screen;
	private List menu;
	private TextBox nameBox;
	private Command okCommand;
	/**
	 * One of LOADING, SPLASH or PLAY; the Canvas reads it on the event thread to choose what to
	 * paint and where keys go.
	 */
	private int shown;
	private int percent;
	private String status = "";
	/**
	 * The final total passed to gameOver, kept until the name is entered in the TextBox.
	 */
	private int total;
	private boolean paused;
	/** The mode that run() starts: 0 to 2 a new game, -1 the paused one, -2 the loading. */
	private int action;
	/** The thread of the game loop; it ends once this is no longer itself. */
	private volatile Thread loop;

	public static int getStage() {
		return stage;
	}

	public static void setStage(byte value) {
		stage = value;
	}

	public static void saveRecords() {
		ScoreTable.writeRecord("stage", new byte[] { stage });
	}

	protected void startApp() {
		// startApp is called again after the MIDlet resumes; returning early keeps the loaded game
		// and the screens as they were.
		if (display != null) {
			return;
		}
		display = Display.getDisplay(this);
		textsInstance = new TextBundle();
		screen = new Screen();
		screen.setFullScreenMode(true);
		setScreen(screen.getWidth(), screen.getHeight());
		keysInstance = new KeyState(screen);
		okCommand = new Command(TextBundle.get("ok"), Command.OK, 1);
		display.setCurrent(screen);
		// -2 makes the new thread load resources instead of playing; loop stays null, so no loop
		// will treat that thread as its own.
		action = -2;
		new Thread(this).start();
	}

	protected void pauseApp() {
		pause();
	}

	protected void destroyApp(boolean unconditional) {
		loop = null;
		if (soundInstance != null) {
			soundInstance.stop();
		}
	}

	private void setScreen(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		GameCanvas.setSize(width, height);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		label = TextBundle.get("menu");
		panelWidth = font.stringWidth(label);
		messageHeight = font.getHeight() + 4;
		// The panel is right-aligned with panelMargin to spare and fills the last messageHeight
		// pixels of the screen.
		panelX = width - panelWidth - panelMargin;
		panelY = height - messageHeight;
	}

	/**
	 * Paints the loading screen at once: a progress bar of percent and the text under it.
	 */
	public void showStatus(int percent, String text) {
		this.percent = percent;
		status = text;
		screen.repaint();
		// serviceRepaints waits until paint has run, so each loading step appears even though run
		// keeps this thread busy.
		screen.serviceRepaints();
	}

	/**
	 * Loads the game (action -2), or runs the game loop after starting a game or the paused one.
	 */
	public void run() {
		if (action == -2) {
			showStatus(0, TextBundle.get("loading"));
			gfxInstance = new Gfx();
			messageBoxInstance = new MessageBox();
			soundInstance = new SoundPlayer();
			scoreTableInstance = new ScoreTable();
			byte[] saved = ScoreTable.readRecord("stage");
			// The stage record holds one byte; with no record the player starts with no pictures
			// won.
			stage = saved == null ? 0 : saved[0];
			GameCanvas gameCanvas = new GameCanvas(this, screenWidth, screenHeight);
			gameCanvas.loadResources();
			// count is 0 only when no table was ever saved or the saved one could not be read, so
			// a first run gets starter scores.
			if (scoreTableInstance.count == 0) {
				GameCanvas.seedScores();
			}
			// Fills the bar while keeping the last status text.
			showStatus(100, status);
			shown = SPLASH;
			screen.repaintAll = true;
			screen.repaint();
			return;
		}
		if (action >= 0) {
			GameCanvas.startLevel(action);
			screen.repaintAll = true;
		} else {
			GameCanvas.resumeGame();
		}
		// The loop runs only while loop names this thread, so starting a new loop or setting loop
		// to null ends it at the next check.
		while (loop == Thread.currentThread()) {
			// The deadline is taken before the tick, so update and paint count toward speed. With
			// speed 50 and a 20 ms tick, the sleep is 30 ms, and it is never below 1 ms.
			long next = System.currentTimeMillis() + GameCanvas.speed;
			GameCanvas.update();
			screen.repaint();
			screen.serviceRepaints();
			try {
				Thread.sleep(Math.max(1L, next - System.currentTimeMillis()));
			} catch (InterruptedException exception) {
			}
		}
	}

	/**
	 * Starts game mode 0 to 2, or goes on with the paused game for -1, off the event thread.
	 */
	private void play(int mode) {
		// action is set before the thread starts, because run reads it to choose between a new
		// level and resuming.
		action = mode;
		paused = false;
		shown = PLAY;
		display.setCurrent(screen);
		// Replacing loop makes any older loop thread stop at its next check.
		loop = new Thread(this);
		loop.start();
	}

	/**
	 * Stops the game loop and the music and shows the menu, with Continue.
	 */
	private void pause() {
		// loop is null when no game runs, so a second call does nothing. For example, the soft key
		// pauses and shows the menu, and then hideNotify calls this again while shown is still
		// PLAY.
		if (loop != null) {
			loop = null;
			GameCanvas.endGame();
			paused = true;
			showMenu();
		}
	}

	public void showMenu() {
		menu = new List(TextBundle.get("menu_title"), List.IMPLICIT);
		menu.append(TextBundle.get("menu_stage"), null);
		menu.append(TextBundle.get("menu_timed"), null);
		menu.append(TextBundle.get("menu_endless"), null);
		if (paused) {
			menu.append(TextBundle.get("menu_continue"), null);
		}
		// The sound item shows the current state, and commandAction toggles it.
		menu.append(TextBundle.get(GameCanvas.volume == 0 ? "menu_sound_off" : "menu_sound_on"), null);
		menu.append(TextBundle.get("menu_exit"), null);
		menu.setCommandListener(this);
		display.setCurrent(menu);
	}

	/**
	 * Ends the game: asks the player's name for the score table. The first argument is always
	 * true from GameCanvas.
	 */
	public void gameOver(boolean finished, int total) {
		// Clears paused as well, so the next menu offers no Continue for a game that has ended.
		loop = null;
		paused = false;
		this.total = total;
		// The TextBox limits a name to 12 characters.
		nameBox = new TextBox(TextBundle.get("name_title"), "", 12, TextField.ANY);
		nameBox.addCommand(okCommand);
		nameBox.setCommandListener(this);
		display.setCurrent(nameBox);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (displayable == menu) {
			int item = menu.getSelectedIndex();
			// Without Continue the menu has no item 3, so later items are moved up one: the sound
			// item at 3 becomes 4, and Exit at 4 becomes 5.
			if (!paused && item >= 3) {
				item++;
			}
			if (item < 3) {
				play(item);
			} else if (item == 3) {
				play(-1);
			} else if (item == 4) {
				GameCanvas.volume = GameCanvas.volume == 0 ? 1 : 0;
				showMenu();
			} else {
				destroyApp(true);
				notifyDestroyed();
			}
		} else if (displayable == nameBox) {
			// add leaves the table unchanged when a full table of ten already ranks every score at
			// or above this total.
			scoreTableInstance.add(nameBox.getString(), total);
			scoreTableInstance.save();
			Form scoreForm = new Form(TextBundle.get("scores_title"));
			for (int i = 0; i < scoreTableInstance.count; i++) {
				scoreForm.append(new StringBuffer().append(i + 1).append(". ").append(scoreTableInstance.names[i]).append("  ").append(scoreTableInstance.scores[i]).append("\n").toString());
			}
			scoreForm.addCommand(okCommand);
			scoreForm.setCommandListener(this);
			display.setCurrent(scoreForm);
		} else {
			// Any other Displayable here is the score Form, so its OK returns to the menu.
			showMenu();
		}
	}

	/**
	 * The full-screen Canvas of the loading screen, the splash or gallery, and play.
	 */
	private final class Screen extends Canvas {

		/**
		 * Whether the next paint must redraw everything; the GameCanvas painters return the value
		 * to use for the following paint.
		 */
		boolean repaintAll = true;

		protected void paint(Graphics graphics) {
			if (shown == PLAY) {
				repaintAll = GameCanvas.paint(graphics, repaintAll);
			} else if (shown == SPLASH) {
				repaintAll = GameCanvas.paintSplash(graphics, repaintAll);
			} else {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xffffff);
				// The frame spans x from 10 to screenWidth - 11. The fill starts 2 pixels inside
				// it and is 24 pixels narrower at full width: on a 176-pixel screen, 50 percent
				// fills 76 pixels.
				graphics.drawRect(10, screenHeight / 2 - 5, screenWidth - 21, 9);
				graphics.fillRect(12, screenHeight / 2 - 3, (screenWidth - 24) * percent / 100, 6);
				graphics.setFont(font);
				graphics.drawString(status, screenWidth / 2, screenHeight / 2 + 10, Graphics.TOP | Graphics.HCENTER);
			}
		}

		protected void showNotify() {
			repaintAll = true;
		}

		protected void hideNotify() {
			// When another Displayable replaces the Canvas during play, the game is paused.
			if (shown == PLAY) {
				pause();
			}
		}

		protected void sizeChanged(int width, int height) {
			setScreen(width, height);
			repaintAll = true;
		}

		protected void keyPressed(int keyCode) {
			if (shown == PLAY) {
				KeyState.addKeyFlag(keyCode);
				// The right soft key pauses instead of going to the game, though the line above
				// has already set its flag.
				if (KeyState.isSoftRight(keyCode)) {
					pause();
				} else {
					GameCanvas.onKeyPressed(keyCode);
				}
			}
		}

		protected void keyReleased(int keyCode) {
			if (shown == PLAY) {
				KeyState.removeKeyFlag(keyCode);
			} else if (shown == SPLASH) {
				// On the splash only key releases count, and the screen is repainted after each
				// one.
				GameCanvas.onKeyReleased(keyCode);
				repaint();
			}
		}
	}
}
