package unnamed;

/**
 * Key state as bit masks. The canvas changes keyState as keys go down and up; update() runs once a
 * frame and works out which keys were newly pressed since the last frame and which are held.
 */
public class Input {
	public static final int UP = 1;
	public static final int DOWN = 1 << 1;
	public static final int LEFT = 1 << 2;
	public static final int RIGHT = 1 << 3;
	public static final int WEAPON = 1 << 4;
	public static final int GRENADE = 1 << 5;
	public static final int SPECIAL = 1 << 6;
	public static final int STATUS = 1 << 7;
	public static final int LEFT_SOFT = 1 << 12;
	public static final int RIGHT_SOFT = 1 << 13;
	public static final int FIRE = 1 << 14;

	/** The keys down now. */
	public static int keyState;
	/** Every key that was down at some moment since the last update, so a quick tap still counts. */
	private static int seen;
	private static int lastState;
	private static int pressed;
	private static int held;

	public static synchronized void setKeys(int keys) {
		seen |= keys;
	}

	public static synchronized void update() {
		pressed = (seen | keyState) & ~lastState;
		held = keyState;
		lastState = keyState;
		seen = 0;
	}

	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	public static boolean anyKeyPressed() {
		return pressed != 0;
	}

	/** Forgets every key, so one press acts once even while the key stays down. */
	public static synchronized void clear() {
		keyState = 0;
		seen = 0;
		lastState = 0;
		pressed = 0;
		held = 0;
	}

	public static int mapKey(int keyCode) {
		switch (keyCode) {
			case -1: case '2': return UP;
			case -2: case '8': return DOWN;
			case -3: case '4': return LEFT;
			case -4: case '6': return RIGHT;
			case -5: case '5': return FIRE;
			case -6: return LEFT_SOFT;
			case -7: return RIGHT_SOFT;
			case '1': return WEAPON;
			case '3': return GRENADE;
			case '7': return SPECIAL;
			case '0': return STATUS;
			default: return 0;
		}
	}
}
