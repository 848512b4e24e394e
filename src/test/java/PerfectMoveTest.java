/*
 * Checks the bonus for a big turn. endTurn raises the bar by some steps, sets the bar the turn
 * started from and forces state 5, then measures how much the total gained once play returns. Four
 * steps earn nothing, while six give 900 and five give 750, which is 150 a step.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PerfectMoveTest {

	private static int total() {
		return ((Integer)Phone.get("totalScore")).intValue();
	}

	/** Ends a turn that raised the bar by steps; returns the points it added. */
	private static int endTurn(int steps) {
		int total = total();
		GemBoard board = Phone.board();
		board.comboCount += steps;
		Phone.waitFor("the bar", () -> GameCanvas.score == board.comboCount, 3000);
		// Setting the start only after the bar has caught up makes the turn's gain exactly steps.
		Phone.set("scoreAtTurnStart", GameCanvas.score - steps);
		Phone.set("state", (short)5);
		Phone.waitFor("play", () -> Phone.state() == 1, 5000);
		return total() - total;
	}

	@Test
	public void aTurnOfFiveBarStepsOrMoreEarns150PointsAStep() {
		Phone.play(0);
		assertEquals(0, endTurn(4));
		assertEquals(900, endTurn(6));
		assertEquals(750, endTurn(5));
	}
}
