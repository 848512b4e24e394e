/*
 * In the third game mode, sets a score and a bar count, then fills the board so that no move
 * exists. State 9 must be seen before play returns, and level, total score and bar must be
 * unchanged while the grid has been dealt anew.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndlessGameTest {

	@Test
	public void aBoardWithNoMovesIsDealtAgainKeepingLevelAndScore() {
		Phone.play(2);
		GemBoard board = Phone.board();
		board.score = 120;
		board.comboCount = 7;
		Phone.deadBoard(board);
		board.dropAndRefill();
		short[] dead = board.grid.clone();
		assertTrue(board.noMoves);
		boolean[] seen = new boolean[1];
		Phone.waitFor("a new board", () -> (seen[0] |= Phone.state() == 9) && Phone.state() == 1, 15000);
		assertFalse(board.noMoves);
		assertEquals(1, ((Integer)Phone.get("level")).intValue());
		assertEquals(120, ((Integer)Phone.get("totalScore")).intValue());
		assertEquals(7, GameCanvas.score);
		assertFalse(java.util.Arrays.equals(dead, board.grid));
	}
}
