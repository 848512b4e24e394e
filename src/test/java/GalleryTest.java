/*
 * Starts at the splash with three pictures won and checks the gallery by sampling one pixel. Right
 * and left step through pictures 0 to 2 and wrap around, a null image paints black, and fire opens
 * the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class GalleryTest {

	@Test
	public void rightAndLeftStepThroughThePicturesWonAndFireOpensTheMenu() {
		Phone.start();
		Game.setStage((byte)3);
		Phone.key(Phone.RIGHT);
		Phone.waitFor("picture 1", () -> Phone.shows(0x30a060, 88, 110), 3000);
		Phone.key(Phone.LEFT);
		Phone.waitFor("picture 0", () -> Phone.shows(0xc06030, 88, 110), 3000);
		Phone.key(Phone.LEFT);
		Phone.waitFor("picture 2", () -> Phone.shows(0x6040c0, 88, 110), 3000);
		// A picture that failed to load is shown as a black screen.
		((Image[])Phone.get("backgrounds"))[0] = null;
		Phone.key(Phone.RIGHT);
		Phone.waitFor("no picture", () -> Phone.shows(0x000000, 88, 110), 3000);
		// Painting the splash with a null background must not fail, and must return true so that
		// the next paint redraws everything.
		assertTrue(GameCanvas.paintSplash(Image.createImage(176, 208).getGraphics(), true));
		Phone.key(Phone.FIRE);
		Phone.waitFor("the menu", () -> Phone.current() instanceof List, 3000);
	}
}
