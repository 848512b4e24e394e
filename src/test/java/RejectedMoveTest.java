/*
 * Plays a move from hint(false) and checks that it is undone, leaving the grid and both scores
 * unchanged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RejectedMoveTest {

	@Test
	public void aMoveWithoutARunSlidesBackAndLeavesTheBoard() {
		Phone.play(0);
		GemBoard board = Phone.board();
		short[] before = board.grid.clone();
		int[] move = Phone.hint(false);
		// The flags latch because the slide-back flag and state 5 may both be over before state 1
		// is polled.
		boolean[] seen = new boolean[2];
		Phone.move(move[0], move[1]);
		Phone.waitFor("the slide back", () -> {
			seen[0] |= Boolean.TRUE.equals(Phone.get("slideBack"));
			seen[1] |= Phone.state() == 5;
			return seen[0] && seen[1] && Phone.state() == 1;
		}, 10000);
		assertArrayEquals(before, board.grid);
		assertEquals(0, ((Integer)Phone.get("totalScore")).intValue());
		assertEquals(0, GameCanvas.score);
	}
}
