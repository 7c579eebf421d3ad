package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing helpers and integer maths. Angles are binary: 256 to a turn, 0 along +x, 64 along +y. */
public class Util {
	private static final Random random = new Random();
	/** sin of each binary angle, scaled by 4096. */
	private static final int[] sines = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			sines[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 4096 + 0.5);
		}
	}

	/** Loads /img/name.png; null when it is missing. */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/img/" + name + ".png");
		} catch (Exception e) {
			System.out.println("no image " + name);
			return null;
		}
	}

	/** Breaks text into lines no wider than width; '|' also ends a line. */
	public static String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '|') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			lineWidth += font.charWidth(c);
			if (lineWidth > width && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				lineWidth = font.charWidth(c);
			}
		}
		if (start < text.length() || lines.size() == 0) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Draws s in color, first ringed with outline unless outline is -1. */
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
		g.setFont(Screen.defaultFont);
		if (outline != -1) {
			g.setColor(outline);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x, y + 1, anchor);
			g.drawString(s, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** Draws lines one under another on the screen. */
	public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
		for (int i = 0; i < lines.length; i++) {
			drawText(MainCanvas.screenGraphics, lines[i], x, y + i * Screen.lineHeight, anchor, color, outline);
		}
	}

	/** A filled box of colour bg with text centred in it. */
	public static void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int bg, int color) {
		g.setColor(bg);
		g.fillRect(x, y, w, h);
		g.setColor(color);
		g.setFont(Screen.defaultFont);
		g.drawString(text, x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
	}

	/** Draws digits from a strip of ten glyphs side by side; area is {0, x, y, w, h}. */
	public static void drawNumber(Graphics g, Image strip, String digits, int[] area) {
		int w = strip.getWidth() / 10;
		for (int i = 0; i < digits.length() && (i + 1) * w <= area[3]; i++) {
			int d = digits.charAt(i) - '0';
			if (d >= 0 && d <= 9) {
				g.drawRegion(strip, d * w, 0, w, area[4], 0, area[1] + i * w, area[2], Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** A message box in the middle of the screen, with the soft key answers under it when given. */
	public static void drawConfirm(Graphics g, String message, String yes, String no, int color, int outline) {
		fillAlpha(g, 10, 80, 300, 80, 0xc0000000);
		drawText(g, message, Screen.centerX, Screen.centerY, Graphics.HCENTER | Graphics.BOTTOM, color, outline);
		if (yes != null) {
			drawText(g, yes, 5, Screen.height - 5, Graphics.LEFT | Graphics.BOTTOM, color, outline);
		}
		if (no != null) {
			drawText(g, no, Screen.width - 5, Screen.height - 5, Graphics.RIGHT | Graphics.BOTTOM, color, outline);
		}
	}

	/** Fills a rectangle with a colour that carries its alpha in the top byte, blended over what is there. */
	public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
		if ((argb >>> 24) == 0 || w <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int j = 0; j < h; j++) {
			g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Boxes are {left, top, right, bottom}. */
	public static boolean intersects(short[] a, short[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** A whole number from min to max, both included. */
	public static int random(int min, int max) {
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	/** The binary angle that points along dx, dy. */
	public static int angle(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int a = 0; a < 256; a++) {
			long dot = (long) dx * sines[(a + 64) & 255] + (long) dy * sines[a];
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	public static int xComponent(int length, int angle) {
		return length * sines[(angle + 64) & 255] >> 12;
	}

	public static int yComponent(int length, int angle) {
		return length * sines[angle & 255] >> 12;
	}

	public static int distance(int dx, int dy) {
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}
}
