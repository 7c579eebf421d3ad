package unnamed;

/**
 * The hero, actor 0 of every level, one object kept from world to world. attributes[1] is hit
 * points, [2] their maximum, [37] grenades; ammo[0] is the pistol's, never used up, [1] and [2] the
 * other two guns', [3] the special's.
 */
public class Player extends Actor {
	private static final int[] damages = {10, 20, 35};
	private static final int[] reloads = {4, 2, 6};
	public static int score;
	public static int[] ammo = new int[4];
	/** The stats read from the game save. */
	public static short[] savedStats;
	public short[] extraStats = new short[4];
	/** 0 while the keys steer the player. */
	private int behavior;
	private int cooldown;

	/** Keeps the stats of the last world; the first time, takes them as restoreStats does. */
	public boolean setup(int slot, int id, boolean inactive) {
		short[] stats = attributes;
		if (!super.setup(slot, id, inactive)) {
			return false;
		}
		flags &= ~KEPT;
		if (stats != null) {
			attributes = stats;
		} else {
			restoreStats();
		}
		return true;
	}

	/** Continuing takes the save's stats, ammo and score; a new game the defaults. Hit points are full. */
	public void restoreStats() {
		if (MainCanvas.loadMode != 1 || !Storage.load("CS_GAME", 1)) {
			savedStats = GameData.defaultStats;
			for (int i = 0; i < ammo.length; i++) {
				ammo[i] = GameData.defaultAmmo[i];
			}
			GameData.flags = 0;
			GameData.choiceResults = new int[GameData.choicePrompts.length];
		}
		attributes = new short[savedStats.length];
		System.arraycopy(savedStats, 0, attributes, 0, attributes.length);
		attributes[1] = attributes[2];
	}

	public boolean canDeactivate() {
		return false;
	}

	public byte[][] getSaveLayout() {
		return null;
	}

	public void think() {
		sharedCounter++;
		if (attributes[1] <= 0) {
			MainCanvas.setState(23);
			return;
		}
		// the keys steer the player in play, not while a cut-scene holds the screen
		boolean steering = behavior == 0 && MainCanvas.state == 4;
		int direction = -1;
		for (int bit = Input.UP; bit <= Input.RIGHT && direction < 0 && steering; bit <<= 1) {
			if (Input.isPressed(bit) || Input.isHeld(bit)) {
				direction = toDirection(bit);
			}
		}
		setDirection(direction);
		if (!steering) {
			return;
		}
		if (cooldown > 0) {
			cooldown--;
		} else if (Input.isPressed(Input.FIRE) || Input.isHeld(Input.FIRE)) {
			fire();
		}
		if (Input.isPressed(Input.WEAPON)) {
			MainCanvas.selectedWeapon = (MainCanvas.selectedWeapon + 1) % 3;
		}
		if (Input.isPressed(Input.GRENADE) && attributes[37] > 0 && Scene.skillTimer == 0) {
			attributes[37]--;
			skillActive = true;
			Scene.skillTimer = 12;
		}
		if (Input.isPressed(Input.SPECIAL) && ammo[3] > 0 && Scene.specialTimer == 0) {
			ammo[3]--;
			specialActive = true;
			Scene.specialTimer = 12;
		}
		if (Input.isPressed(Input.STATUS)) {
			MainCanvas.setState(20);
		}
	}

	/** Shoots the selected gun in the facing; guns 1 and 2 use up their ammo. */
	private void fire() {
		int weapon = MainCanvas.selectedWeapon;
		if (weapon != 0) {
			if (ammo[weapon] <= 0) {
				return;
			}
			ammo[weapon]--;
		}
		EffectLayer.addBullet(this, facing * 64, damages[weapon]);
		cooldown = reloads[weapon];
	}

	/** Puts the player at a map point in pixels, and the view with him, so what he sees can wake. */
	public void setPosition(int x, int y) {
		posX = x << 8;
		posY = y << 8;
		focusCamera();
		Camera.follow(false);
	}

	/** The facing for a direction key mask (Input.UP, DOWN, LEFT or RIGHT); -1 for none. */
	public int toDirection(int code) {
		switch (code) {
			case Input.RIGHT: return 0;
			case Input.DOWN: return 1;
			case Input.LEFT: return 2;
			case Input.UP: return 3;
			default: return -1;
		}
	}

	/** Walks in a direction, or stands when it is -1. */
	public void setDirection(int d) {
		if (d < 0) {
			speed = 0;
			if (action != 0) {
				setAction(0);
			}
			return;
		}
		setFacing(d);
		speed = 3 << 8;
		if (action != 1) {
			setAction(1);
		}
	}

	/** Hands the player to a behaviour (0: the keys) and, with reset, stops it. */
	public void setBehavior(int b, int target, boolean reset) {
		behavior = b;
		if (reset) {
			setDirection(-1);
		}
	}

	/** Faces the binary angle held in the top byte. */
	public void setHeading(int heading) {
		setFacing(((heading >>> 24) + 32 & 255) >> 6);
	}

	public void leaveStage() {
		stageIndex = -1;
		scriptStep = 0;
		speed = 0;
	}
}
