/*
 * Plays a move from hint(true) and checks that the turn passes through states 5, 7, 8 and 6 before
 * returning to 1, changing the grid and raising both scores.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StageGameTest {

	@Test
	public void aHintedShiftClearsTheRunRefillsAndScores() {
		Phone.play(0);
		GemBoard board = Phone.board();
		short[] before = board.grid.clone();
		int[] move = Phone.hint(true);
		Set<Integer> states = new HashSet<>();
		Phone.move(move[0], move[1]);
		// Every polled state is kept, so short-lived states are not missed.
		Phone.waitFor("the turn to end", () -> {
			states.add(Phone.state());
			return states.contains(6) && Phone.state() == 1;
		}, 10000);
		assertTrue(states.toString(), states.containsAll(java.util.Arrays.asList(5, 7, 8, 6)));
		assertFalse(java.util.Arrays.equals(before, board.grid));
		for (short cell : board.grid) {
			assertTrue(cell >= 1 && cell <= 6);
		}
		assertTrue(((Integer)Phone.get("totalScore")).intValue() >= 30);
		assertTrue(GameCanvas.score >= 1);
	}
}
