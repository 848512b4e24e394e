/*
 * Checks the bit each key sets in KeyState.keyFlags. Arrows and fire set low bits. Each number key
 * sets its own bit, and 2, 4, 5, 6 and 8 also set the matching direction or fire bit. The two soft
 * key codes set bits 18 and 19. Each add returns the flags after it and each remove returns what
 * is left, so two keys held together combine.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeyStateTest {

	@Test
	public void eachKeySetsAndClearsItsOwnFlags() {
		Phone.start();
		int[][] keys = {
			{ Phone.UP, 1 << 0 }, { Phone.DOWN, 1 << 1 }, { Phone.LEFT, 1 << 3 }, { Phone.RIGHT, 1 << 4 },
			{ Phone.FIRE, 1 << 5 }, { Canvas.KEY_NUM0, 1 << 6 }, { Canvas.KEY_NUM2, 1 << 8 | 1 << 0 },
			{ Canvas.KEY_NUM4, 1 << 10 | 1 << 3 }, { Canvas.KEY_NUM5, 1 << 11 | 1 << 5 },
			{ Canvas.KEY_NUM6, 1 << 12 | 1 << 4 }, { Canvas.KEY_NUM8, 1 << 14 | 1 << 1 },
			{ Canvas.KEY_NUM9, 1 << 15 }, { Canvas.KEY_STAR, 1 << 16 }, { Canvas.KEY_POUND, 1 << 17 },
			{ -6, 1 << 18 }, { Phone.SOFT_RIGHT, 1 << 19 },
		};
		KeyState.keyFlags = 0;
		for (int[] key : keys) {
			assertEquals(key[1], KeyState.addKeyFlag(key[0]));
			assertEquals(0, KeyState.removeKeyFlag(key[0]));
		}
		KeyState.addKeyFlag(Phone.UP);
		assertEquals(1 << 0 | 1 << 19, KeyState.addKeyFlag(Phone.SOFT_RIGHT));
		assertEquals(1 << 19, KeyState.removeKeyFlag(Phone.UP));
		assertTrue(KeyState.isFire(Phone.FIRE) && KeyState.isFire(Canvas.KEY_NUM5) && !KeyState.isFire(0));
		// -6 sets a flag of its own but is not taken as the right soft key, which is -7.
		assertTrue(KeyState.isSoftRight(Phone.SOFT_RIGHT) && !KeyState.isSoftRight(-6));
	}
}
