/*
 * Thin static wrappers over MIDP Font, Image and Graphics calls, plus a counter that finds how
 * many numbered image resources exist. Every method passes its arguments straight through, except
 * for two. countImages probes resources one by one, and loadImage turns any load failure into
 * null.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fonts, images and the Graphics calls that the screens make. Anchor 0 is top-left, as in MIDP.
 */
public final class Gfx {

	public static Font createFont(int face, int style, int size) {
		return Font.getFont(face, style, size);
	}

	/**
	 * Counts the resources prefix0, prefix1 and so on, up to the first one that is missing.
	 */
	public static int countImages(String prefix) {
		int count = 0;
		InputStream stream;
		// Tries prefix followed by a decimal index and closes each stream it opens. The first gap
		// ends the count, so with prefix0, prefix1 and prefix3 present the result is 2.
		while ((stream = Gfx.class.getResourceAsStream(new StringBuffer().append(prefix).append(count).toString())) != null) {
			try {
				stream.close();
			} catch (Exception exception) {
			}
			count++;
		}
		return count;
	}

	/**
	 * The image at path, or null when there is no such resource.
	 */
	public Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception exception) {
			return null;
		}
	}

	public static void setColor(Graphics graphics, int rgb) {
		graphics.setColor(rgb);
	}

	public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	public static void setFont(Graphics graphics, Font font) {
		graphics.setFont(font);
	}

	public static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
		graphics.drawString(text, x, y, anchor);
	}

	public static Font getFont(Graphics graphics) {
		return graphics.getFont();
	}
}
