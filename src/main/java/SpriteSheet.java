/*
 * Subclasses MIDP Sprite only to expose its frame sequence and its paint under other names; each
 * method passes straight to Sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One frame of a tile sheet drawn at a position; MIDP's Sprite does the work.
 */
public final class SpriteSheet extends Sprite {

	public SpriteSheet(Image image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
	}

	/**
	 * The frames that setFrame indexes; null restores the whole sheet in order.
	 */
	public void setFrames(int[] sequence) {
		setFrameSequence(sequence);
	}

	public void draw(Graphics graphics) {
		paint(graphics);
	}
}
