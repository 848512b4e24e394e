/*
 * Pauses a running game in the first mode with the right soft key. The menu must gain Continue,
 * making six items, and music must be off. Choosing Continue must restore the same grid, level and
 * total score, and the cursor keys must act again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pauseAndContinueKeepBoardLevelAndScore() {
		Phone.play(0);
		GemBoard board = Phone.board();
		board.score = 200;
		Phone.sleep(200);
		short[] before = board.grid.clone();
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> Phone.current() instanceof List, 3000);
		assertEquals(6, ((List)Phone.current()).size());
		assertEquals(0, GameCanvas.musicEnabled);
		Phone.choose(3);
		Phone.waitFor("play", () -> GameCanvas.acceptInput && GameCanvas.musicEnabled == 1, 3000);
		assertArrayEquals(before, board.grid);
		assertEquals(1, ((Integer)Phone.get("level")).intValue());
		assertEquals(200, ((Integer)Phone.get("totalScore")).intValue());
		Phone.key(Phone.RIGHT);
		assertEquals(1, ((Integer)Phone.get("cursorCol")).intValue());
	}
}
