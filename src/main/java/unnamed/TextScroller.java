package unnamed;

import javax.microedition.lcdui.Graphics;

/** Text moving through a clipped box, such as the tip on the status screen. */
public class TextScroller {
	/** Draws text at x + offset clipped to the box and returns the text's width. */
	public static int drawScrolling(Graphics g, String text, int offset, int x, int y, int w, int h, int anchor) {
		g.setClip(x, y, w, h);
		g.setFont(Screen.defaultFont);
		g.setColor(0);
		g.drawString(text, x + offset, y, anchor);
		g.setClip(0, 0, Screen.width, Screen.height);
		return Screen.defaultFont.stringWidth(text);
	}
}
