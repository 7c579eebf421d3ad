package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Framed windows, the fade that opens them, and the screen effects drawn over the game. */
public class Ui {
	/** Each open window as {type, x, y, w, h, style, flags}; flags 1 fills it, 2 frames it. */
	public static int[][] windowRects = new int[4][];
	public static int currentWindow = -1;
	public static int menuWindow = -1;
	public static int windowStyle = 0;
	/** False while a transition runs; dialogs draw their text only once it is over. */
	public static boolean ready = true;
	public static boolean slowMotion;
	public static int timer;
	/** Height of the cut-scene bars. */
	public static int offset;
	public static int[] flags = new int[8];
	/** 0 is the cut-scene letterbox, 3 normal play. */
	private static int mode = 3;
	private static final int[] styleColors = {0xd0102040, 0xd0401010};
	private static int[] mask;
	private static int[] area = {0, 0, Screen.width, Screen.height};
	private static int fadeTime;
	private static int transitionTime;
	private static long transitionStart;

	public static int addWindow(int x, int y, int w, int h, int type, int style, int flags) {
		int i = 0;
		while (i < windowRects.length - 1 && windowRects[i] != null) {
			i++;
		}
		windowRects[i] = new int[]{type, x, y, w, h, style, flags};
		return i;
	}

	public static void removeWindow(int i) {
		if (i >= 0) {
			windowRects[i] = null;
		}
	}

	public static void closeWindow(int i) {
		removeWindow(i);
	}

	/** No windows, no mask, no transition. */
	public static void reset() {
		for (int i = 0; i < windowRects.length; i++) {
			windowRects[i] = null;
		}
		currentWindow = -1;
		menuWindow = -1;
		mask = null;
		transitionTime = 0;
		ready = true;
	}

	/** Resets for a new world. */
	public static void init() {
		reset();
		mode = 3;
		offset = 0;
		slowMotion = false;
	}

	public static int[] getFlags() {
		return flags;
	}

	public static void drawWindows(Graphics g) {
		for (int i = 0; i < windowRects.length; i++) {
			int[] r = windowRects[i];
			if (r == null) {
				continue;
			}
			if ((r[6] & 1) != 0) {
				Util.fillAlpha(g, r[1], r[2], r[3], r[4], styleColors[r[5] % styleColors.length]);
			}
			if ((r[6] & 2) != 0) {
				drawFrame(g, r[1], r[2], r[3], r[4]);
			}
		}
	}

	private static void drawFrame(Graphics g, int x, int y, int w, int h) {
		Image[] corners = MainCanvas.borderImages;
		Image left = MainCanvas.leftEdgeImages[0];
		Image top = MainCanvas.topEdgeImages[0];
		int c = corners[0].getWidth();
		g.setClip(x, y, w, h);
		for (int i = x + c; i < x + w - c; i += top.getWidth()) {
			g.drawImage(top, i, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(MainCanvas.topEdgeImages[1], i, y + h, Graphics.BOTTOM | Graphics.LEFT);
		}
		for (int j = y + c; j < y + h - c; j += left.getHeight()) {
			g.drawImage(left, x, j, Graphics.TOP | Graphics.LEFT);
			g.drawImage(MainCanvas.leftEdgeImages[1], x + w, j, Graphics.TOP | Graphics.RIGHT);
		}
		g.drawImage(corners[0], x, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(corners[2], x + w, y, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(corners[1], x, y + h, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(corners[3], x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
		g.setClip(0, 0, Screen.width, Screen.height);
	}

	/** The area that the next window transition fades in. */
	public static void setMask(int x, int y, int w, int h) {
		mask = new int[]{x, y, w, h};
	}

	/** Fades the mask area (the whole screen without one) in over ms, starting from ms elapsed. */
	public static void startTransition(byte type, int from, int ms) {
		area = mask != null ? mask : new int[]{0, 0, Screen.width, Screen.height};
		transitionStart = System.currentTimeMillis() - from;
		transitionTime = ms;
		ready = false;
	}

	/** The area of the next fade, and how much of its alpha goes each frame. */
	public static void setArea(int x, int y, int w, int h, int step, boolean out) {
		area = new int[]{x, y, w, h};
		fadeTime = 256 / step * 60;
	}

	public static void startFade(byte type) {
		transitionStart = System.currentTimeMillis();
		transitionTime = fadeTime;
		ready = false;
	}

	public static void drawTransition(Graphics g) {
		if (transitionTime <= 0) {
			return;
		}
		long t = System.currentTimeMillis() - transitionStart;
		if (t >= transitionTime) {
			transitionTime = 0;
			ready = true;
			return;
		}
		int alpha = (int) (255 - 255 * t / transitionTime);
		Util.fillAlpha(g, area[0], area[1], area[2], area[3], alpha << 24);
	}

	/** One frame of the screen timers: the cut-scene bars slide in and out. */
	public static void update() {
		timer++;
		if (mode == 0 && offset < 30) {
			offset += 5;
		} else if (mode != 0 && offset > 0) {
			offset -= 5;
		}
	}

	public static void setMode(int m) {
		mode = m;
	}

	public static void drawEffects(Graphics g) {
		if (offset > 0) {
			g.setColor(0);
			g.fillRect(0, 0, Screen.width, offset);
			g.fillRect(0, Screen.height - offset, Screen.width, offset);
		}
	}

	/** True while a window covers the whole screen, so the map need not be drawn. */
	public static boolean isCoveringMap() {
		for (int i = 0; i < windowRects.length; i++) {
			int[] r = windowRects[i];
			if (r != null && r[1] <= 0 && r[2] <= 0 && r[1] + r[3] >= Screen.width && r[2] + r[4] >= Screen.height) {
				return true;
			}
		}
		return false;
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h, int argb, int style) {
		Util.fillAlpha(g, x, y, w, h, argb);
	}
}
