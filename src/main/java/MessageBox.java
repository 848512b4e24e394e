/*
 * Holds one text, its style and a box, and keeps the wrapped lines that draw paints. setText and
 * setBounds both rewrap. The font is made only in setBounds, so wrap produces nothing until
 * setBounds has been called. A style set by setText after that takes effect only at the next
 * setBounds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped to the width of a box and drawn in the Graphics' current colour.
 */
public final class MessageBox {

	private String text = "";
	private int style;
	private Font font;
	private int left;
	private int top;
	private int right;
	private int bottom;
	/**
	 * The wrapped lines, rebuilt by wrap on every change of text or bounds.
	 */
	private Vector lines = new Vector();

	public void clear() {
		text = "";
		lines.removeAllElements();
	}

	/**
	 * style is a Font style, e.g. Font.STYLE_BOLD (1).
	 */
	public void setText(String text, int style) {
		this.text = text;
		this.style = style;
		wrap();
	}

	/**
	 * size is a Font size: Font.SIZE_MEDIUM (0), SIZE_SMALL (8) or SIZE_LARGE (16).
	 */
	public void setBounds(int left, int top, int right, int bottom, int size) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		font = Font.getFont(Font.FACE_SYSTEM, style, size);
		wrap();
	}

	/**
	 * Breaks the text at spaces into lines no wider than the box; a single longer word keeps a
	 * line of its own.
	 */
	private void wrap() {
		lines.removeAllElements();
		if (font == null) {
			return;
		}
		String line = "";
		int start = 0;
		// The <= check takes the last word, which has no space after it. It also makes an empty
		// text, or one ending in a space, add an empty last word.
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : new StringBuffer().append(line).append(" ").append(word).toString();
			// A word that overflows an empty line stays on it, which is how a long word keeps a
			// line of its own. In a box 60 wide, two words measuring 35 together stay on one line,
			// and a third that passes 60 starts the next line.
			if (line.length() > 0 && font.stringWidth(joined) > right - left) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		lines.addElement(line);
	}

	/**
	 * Draws the lines, each centred across the box when centreX is set, and the block centred
	 * down the box when centreY is set; otherwise from the left and the top.
	 */
	public void draw(Graphics graphics, boolean centreX, boolean centreY) {
		graphics.setFont(font);
		// In a box 100 high, three lines of 15 pixels start at top + 27. A block taller than the
		// box gets a negative offset and spills above top.
		int lineY = centreY ? top + (bottom - top - lines.size() * font.getHeight()) / 2 : top;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String)lines.elementAt(i);
			int lineX = centreX ? left + (right - left - font.stringWidth(line)) / 2 : left;
			graphics.drawString(line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += font.getHeight();
		}
	}
}
