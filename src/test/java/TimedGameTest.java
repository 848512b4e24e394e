/*
 * Starts a timed game after a stage game and checks that its bar drains one step per interval once
 * a key is pressed, ending at the name box.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class TimedGameTest {

	@Test
	public void afterAStageGameTheBarStartsHalfFullAndDrainsAStepAnIntervalFromTheFirstKey() {
		Phone.play(0);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.choose(1);
		Phone.waitFor("the caption", () -> Phone.state() == 4, 5000);
		Phone.waitFor("play", () -> Phone.state() == 1, 15000);
		Phone.sleep(200);
		int x = (Integer)Phone.get("barX"), y = (Integer)Phone.get("barY");
		assertTrue(Phone.shows(0x910B31, x, y - 14));
		Phone.set("timeLimit", 500);
		// Sleeping past the 500 limit with no key pressed must leave the score at 15.
		Phone.sleep(700);
		assertEquals(15, GameCanvas.score);
		Phone.key(Phone.LEFT);
		int[] last = { 15 };
		Phone.waitFor("the name box", () -> {
			// Each poll allows at most one step of drain, floored at -1.
			int bar = Math.max(GameCanvas.score, -1);
			assertTrue(bar + " after " + last[0], bar == last[0] || bar == last[0] - 1);
			last[0] = bar;
			return Phone.current() instanceof TextBox;
		}, 20000);
		assertEquals(-1, last[0]);
	}
}
