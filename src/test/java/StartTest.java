/*
 * Starts the game, checks that its screen is shown and the splash colour appears at 88,110, then
 * inspects a fresh score table.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadingEndsOnTheSplashWithTheDefaultScoreTable() {
		Game game = Phone.start();
		assertSame(Phone.field(game, "screen"), Phone.current());
		Phone.waitFor("the splash picture", () -> Phone.shows(0x203060, 88, 110), 3000);
		ScoreTable table = new ScoreTable();
		assertEquals(10, table.count);
		assertEquals(new HashSet<>(Arrays.asList((String[])Phone.get("playerNames"))), new HashSet<>(Arrays.asList(table.names)));
		// Scores must never rise further down the table, though ties are allowed.
		for (int i = 1; i < 10; i++) {
			assertTrue(table.scores[i - 1] >= table.scores[i]);
		}
	}
}
