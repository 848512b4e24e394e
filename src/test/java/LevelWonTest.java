/*
 * Fills the bar in the first mode by setting comboCount to 30. The game must then reach state 10,
 * with stage 1 saved and a total of 1000, and draw the first picture inside the grid. A fire key
 * must then start level 2 with the second picture as its cover.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelWonTest {

	@Test
	public void aFullBarGivesTheBonusShowsAndSavesThePictureThenAKeyStartsLevelTwo() {
		Phone.play(0);
		Phone.board().comboCount = 30;
		Phone.waitFor("the picture won", () -> Phone.state() == 10 && Game.getStage() == 1, 10000);
		assertEquals(1000, ((Integer)Phone.get("totalScore")).intValue());
		assertEquals(1, ScoreTable.readRecord("stage")[0]);
		int x = ((Integer)Phone.get("gridX")).intValue() + 60, y = ((Integer)Phone.get("gridY")).intValue() + 60;
		Phone.waitFor("picture 0", () -> Phone.shows(0xc06030, x, y), 3000);
		Phone.waitFor("level 2", () -> {
			// Fire is pressed on each poll only while state 10 accepts input, until play resumes.
			if (Phone.state() == 10 && GameCanvas.acceptInput) {
				Phone.key(Phone.FIRE);
			}
			return Phone.state() == 1;
		}, 10000);
		assertEquals(2, ((Integer)Phone.get("level")).intValue());
		assertSame(((Object[])Phone.get("backgrounds"))[1], Phone.get("coverImage"));
	}
}
