/*
 * Starts a game with volume 0 and checks that the sound instance's current player is either absent
 * or not started.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundOffTest {

	@Test
	public void withSoundOffAGameStartsNoMusic() {
		Phone.play(3, 0);
		assertEquals(0, GameCanvas.volume);
		Player player = (Player)Phone.field(Game.soundInstance, "current");
		assertTrue(player == null || player.getState() != Player.STARTED);
	}
}
