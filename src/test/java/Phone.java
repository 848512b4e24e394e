/*
 * Boots Game inside MicroEmulator with no window and acts as its user. It reads and sets private
 * fields of Game and GameCanvas by reflection, such as state, board and cursor. It feeds key codes
 * and commands through the emulator's DisplayAccess and reads pixels from the emulator's display
 * image. waitFor polls a condition until a deadline, and every step uses it to keep pace with the
 * game's own threads.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs Game in MicroEmulator's headless launcher with the in-memory record store, and drives it
 * with device key codes as a phone does. Each test class gets a JVM of its own.
 */
public final class Phone {

	/**
	 * The device key codes these tests send; -6 is not here, because KeyState treats it as a
	 * different key from SOFT_RIGHT.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

	/** Starts Game and waits for the splash. */
	public static Game start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Game" });
		// shown becomes 1, SPLASH, once loading has finished.
		waitFor("splash", () -> game() != null && Integer.valueOf(1).equals(field(game(), "shown")), 10000);
		return game();
	}

	/** Starts Game, opens the menu and chooses the items in turn, the last a game; waits for play. */
	public static Game play(int... items) {
		start();
		// Fire on the splash opens the menu, and each later choice waits for the next new menu.
		key(FIRE);
		for (int item : items) {
			choose(item);
		}
		// All the tests take GameCanvas state 1 to mean play.
		waitFor("play", () -> state() == 1, 15000);
		return game();
	}

	public static Game game() {
		return (Game)MIDletBridge.getCurrentMIDlet();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key, then gives the game a frame to take it. */
	public static void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		// The pause gives the game's threads time to act on the key before the next one is sent.
		sleep(120);
	}

	/**
	 * The last menu chosen from. Game builds a new List each time it shows the menu, so choose
	 * waits for a different one rather than choosing from an old menu twice.
	 */
	private static List chosen;

	/** Selects an item of the menu on screen, once it is a new one. */
	public static void choose(int item) {
		waitFor("menu", () -> current() instanceof List && current() != chosen, 5000);
		chosen = (List)current();
		chosen.setSelectedIndex(item, true);
		// Calls the listener as a select on an IMPLICIT List would, after setting the selection
		// that it reads.
		display().commandAction(List.SELECT_COMMAND, chosen);
	}

	/** Answers the Form or TextBox on screen with its OK command. */
	public static void ok() {
		// Game's commandAction tells screens apart only by the Displayable, so any command object
		// serves here.
		display().commandAction(new Command("OK", Command.OK, 1), current());
	}

	/**
	 * The first line start and direction (2 up, 3 down, 4 left, 5 right) for which
	 * GemBoard.hasHint is as wanted.
	 */
	public static int[] hint(boolean wanted) {
		for (int direction = 2; direction <= 5; direction++) {
			for (int i = 0; i < 8; i++) {
				// Up and down shift columns, whose lines start in row 0 at cells 0 to 7; left and
				// right shift rows, which start at 0, 8 and so on up to 56.
				int cell = direction < 4 ? i : i * 8;
				if (board().hasHint(cell, direction) == wanted) {
					return new int[] { cell, direction };
				}
			}
		}
		throw new AssertionError("no such line");
	}

	/** Moves the cursor to the cell, picks it with fire and shifts its line with an arrow. */
	public static void move(int cell, int direction) {
		// Moves only down and right and counts as if the cursor wraps at 8, so going from row 6 to
		// row 1 takes three presses.
		for (int row = ((Integer)get("cursorRow")).intValue(); row != cell / 8; row = (row + 1) % 8) {
			key(DOWN);
		}
		for (int col = ((Integer)get("cursorCol")).intValue(); col != cell % 8; col = (col + 1) % 8) {
			key(RIGHT);
		}
		key(FIRE);
		// Maps directions 2 to 5 onto up, down, left and right.
		key(new int[] { UP, DOWN, LEFT, RIGHT }[direction - 2]);
	}

	/** Fills the board so that no shift of a row or column makes a run of three. */
	public static void deadBoard(GemBoard board) {
		for (int i = 0; i < 64; i++) {
			// Each row is the one above shifted left by 3, so row 0 reads 1 to 8 and row 1 starts
			// 4, 5, 6. Because 3 and 8 share no factor, every row and every column holds each of
			// the eight values once.
			board.grid[i] = (short)((3 * (i / 8) + i % 8) % 8 + 1);
		}
	}

	public static GemBoard board() {
		return (GemBoard)get("board");
	}

	public static int state() {
		return ((Short)get("state")).intValue();
	}

	/** A private static field of GameCanvas. */
	public static Object get(String name) {
		return field(null, name);
	}

	public static void set(String name, Object value) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A field of the object (of Game) or, for null, a static field of GameCanvas. */
	public static Object field(Object object, String name) {
		return field(object, object == null ? GameCanvas.class : object.getClass(), name);
	}

	public static Object field(Object object, Class type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The colour, 0xRRGGBB, at x, y of the phone's screen as last painted. */
	public static int pixel(int x, int y) {
		// emulatorContext is a private field of Common, so it is read with Common named explicitly
		// instead of the object's runtime class.
		EmulatorContext context = (EmulatorContext)field(MIDletBridge.getMicroEmulator(), Common.class, "emulatorContext");
		J2SEMutableImage image = (J2SEMutableImage)context.getDisplayComponent().getDisplayImage();
		// Masking off the alpha byte leaves 0xRRGGBB.
		return ((BufferedImage)image.getImage()).getRGB(x, y) & 0xffffff;
	}

	/** Whether the screen at x, y shows rgb, give or take what JPEG makes of it. */
	public static boolean shows(int rgb, int x, int y) {
		int shown = pixel(x, y);
		for (int shift = 0; shift < 24; shift += 8) {
			// Compares blue, green and red in turn, failing when any channel is off by more than
			// 8. So 0x30a060 matches 0x34a25a but not 0x3aa060.
			if (Math.abs((shown >> shift & 0xff) - (rgb >> shift & 0xff)) > 8) {
				return false;
			}
		}
		return true;
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(String what, Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The deadline is checked only after a failed poll, so a condition that already holds
		// returns at once. Polls are 10 ms apart, and the error names what was awaited.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
