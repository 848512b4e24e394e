/*
 * Plays the first mode, gives the board a total above the fifth saved score, and kills the board
 * so the game ends, then enters a name. The name must stand at the place found below, the old
 * ninth entry must move to tenth, and the table must stay in descending order. This relies on the
 * table already holding ten entries.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class GameOverTest {

	@Test
	public void theNameAndTotalStandInTheSavedTableInOrder() {
		Phone.play(0);
		ScoreTable old = new ScoreTable();
		int total = old.scores[4] + 50, place = 0;
		while (old.scores[place] > total) {
			place++;
		}
		GemBoard board = Phone.board();
		board.score = total;
		Phone.deadBoard(board);
		board.dropAndRefill();
		Phone.waitFor("the name box", () -> Phone.current() instanceof TextBox, 15000);
		((TextBox)Phone.current()).setString("Tester");
		Phone.ok();
		Phone.waitFor("the table", () -> Phone.current() instanceof Form, 3000);
		ScoreTable table = new ScoreTable();
		assertEquals(10, table.count);
		assertEquals("Tester", table.names[place]);
		assertEquals(total, table.scores[place]);
		assertEquals(old.names[8], table.names[9]);
		for (int i = 1; i < 10; i++) {
			assertTrue(table.scores[i - 1] >= table.scores[i]);
		}
		Phone.ok();
		Phone.waitFor("the menu", () -> Phone.current() instanceof List, 3000);
	}
}
