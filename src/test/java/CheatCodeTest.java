/*
 * Starts the first game mode and types a sequence of number keys. The game must then reach state 3
 * with the stage set to 3, both in memory and in the record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatCodeTest {

	@Test
	public void theSequenceWinsTheLevelAndMarksEveryPictureWon() {
		Phone.play(0);
		for (int code : new int[] { '3', '3', '3', '6', '6', '6', '9', '6', '9' }) {
			Phone.key(code);
		}
		Phone.waitFor("the bonus", () -> Phone.state() == 3, 3000);
		assertEquals(3, Game.getStage());
		assertEquals(3, ScoreTable.readRecord("stage")[0]);
	}
}
