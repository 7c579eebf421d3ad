package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A name line typed with the phone keys. Mode 0 edits the line: right soft deletes the last
 * character, and up, down or fire start picking one. Mode 1 picks a character: up and down step
 * through the letters and digits, fire appends the one shown.
 */
public class TextInputBox {
	private static final String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final int maxLength = 8;
	public String text = "";
	public int mode;
	private int lastMode;
	private int letter;
	private int x, y, w, h, color, background, border;

	public void configure(int x, int y, int w, int h, int color, int background, int border) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.color = color;
		this.background = background;
		this.border = border;
		text = "";
		mode = 0;
		lastMode = 0;
		letter = 0;
	}

	public void update() {
		if (mode == 0) {
			// A right soft that just brought the box back from mode 1 deletes nothing.
			if (lastMode == 0 && Input.isPressed(Input.RIGHT_SOFT) && text.length() > 0) {
				text = text.substring(0, text.length() - 1);
			} else if (Input.isPressed(Input.UP | Input.DOWN | Input.FIRE)) {
				mode = 1;
			}
		} else if (Input.isPressed(Input.UP)) {
			letter = (letter + letters.length() - 1) % letters.length();
		} else if (Input.isPressed(Input.DOWN)) {
			letter = (letter + 1) % letters.length();
		} else if (Input.isPressed(Input.FIRE) && text.length() < maxLength) {
			text += letters.charAt(letter);
		}
		lastMode = mode;
	}

	public void draw(Graphics g) {
		g.setColor(background);
		g.fillRect(x, y, w, h);
		g.setColor(border);
		g.drawRect(x, y, w, h);
		g.setFont(Screen.defaultFont);
		g.setColor(color);
		g.drawString(text, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
		int end = x + 4 + Screen.defaultFont.stringWidth(text);
		if (mode == 1) {
			g.fillRect(end, y + 3, Screen.defaultFont.charWidth(letters.charAt(letter)) + 2, Screen.lineHeight);
			g.setColor(background);
			g.drawChar(letters.charAt(letter), end + 1, y + 4, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawLine(end + 1, y + 4, end + 1, y + 3 + Screen.lineHeight);
		}
	}
}
