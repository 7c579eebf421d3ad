package unnamed;

/** The view on the map: its top left corner, kept inside the map, and the point it heads for. */
public class Camera {
	public static int x;
	public static int y;
	/** The view as {left, top, right, bottom} in map pixels. */
	public static short[] bounds = new short[4];
	/** The map point to bring to the centre of the screen. */
	public static int targetX;
	public static int targetY;
	/** The actor that the camera follows instead of the player, when set. */
	public static Actor focus;
	public static boolean locked;

	/** Moves toward the target, a quarter of the way when smooth, else all the way. */
	public static void follow(boolean smooth) {
		int tx = clamp(targetX - Screen.width / 2, MainCanvas.map.layer.width - Screen.width);
		int ty = clamp(targetY - Screen.height / 2, MainCanvas.map.layer.height - Screen.height);
		if (smooth) {
			x += (tx - x) / 4 != 0 ? (tx - x) / 4 : tx - x;
			y += (ty - y) / 4 != 0 ? (ty - y) / 4 : ty - y;
		} else {
			x = tx;
			y = ty;
		}
		bounds[0] = (short) x;
		bounds[1] = (short) y;
		bounds[2] = (short) (x + Screen.width);
		bounds[3] = (short) (y + Screen.height);
	}

	/** Centres the view on a map point at once. */
	public static void moveTo(int cx, int cy) {
		targetX = cx;
		targetY = cy;
		follow(false);
	}

	private static int clamp(int v, int max) {
		return v > max ? Math.max(max, 0) : Math.max(v, 0);
	}
}
