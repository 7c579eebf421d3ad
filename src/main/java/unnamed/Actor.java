package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A thing in the world, set up from its record of 16 shorts in GameData.actorData: [0] type index,
 * [1] linked actor id, [2] status bits, [3] action, [4] hit points, [5] event id, [6] depth,
 * [7] facing, [8] x, [9] y, [10..13] box left, top, right, bottom (map pixels), [14] parameter,
 * [15] animation id. Positions are 8-bit fixed point; facing is 0 right, 1 down, 2 left, 3 up.
 * A plain actor stands still, except on a cut-scene stage.
 */
public class Actor {
	/** Status bit: gone until something activates it inactive. */
	public static final int GONE = 2;
	/** Own flag bits: in the world, from level data, drawn, kept across a level change. */
	static final int IN_WORLD = 0x80000000;
	static final int FROM_DATA = 4;
	static final int VISIBLE = 8;
	static final int KEPT = 16;
	/** Saved across a level change: status, action, facing, x, y; and hit points. */
	private static final byte[][] saveLayout = {{2, 3, 7, 8, 9}, {1}};

	public static short[] boundsBuffer = new short[4];
	/** Frames since the world was set up, shared so actors can take turns. */
	public static int sharedCounter;

	public int actorId = -1;
	public int typeIndex;
	public int listIndex = -1;
	public int status;
	public int action;
	public int facing;
	public int posX;
	public int posY;
	public int depth;
	public short[] attributes;
	public int linkedActorId = -1;
	public Animation animation;
	public int stageIndex = -1;
	public int scriptStep;
	public boolean skillActive;
	public boolean specialActive;
	/** 0 holds the last frame of the action; otherwise the action loops. */
	public int repeat = -1;
	public int frameCount;
	protected int flags;
	protected int eventId = -1;
	/** Pixels a frame, 8-bit fixed point; the actor moves in its facing while this is not 0. */
	protected int speed;
	/** Collision box around the position in pixels: left, top, right, bottom. */
	protected int[] box = new int[4];
	private int animationId = -1;

	public static void setInitValue(int id, short property, int value) {
		GameData.actorData[GameData.actorOffsets[id] + property] = (short) value;
	}

	/** Takes the actor's record; refuses one that is gone unless asked for inactive. */
	public boolean setup(int slot, int id, boolean inactive) {
		short[] d = GameData.actorData;
		int o = GameData.actorOffsets[id];
		if ((d[o + 2] & GONE) != 0 && !inactive) {
			return false;
		}
		listIndex = slot;
		actorId = id;
		typeIndex = d[o];
		linkedActorId = d[o + 1];
		status = d[o + 2];
		action = d[o + 3];
		eventId = d[o + 5];
		depth = d[o + 6];
		facing = d[o + 7];
		posX = d[o + 8] << 8;
		posY = d[o + 9] << 8;
		for (int i = 0; i < 4; i++) {
			box[i] = d[o + 10 + i] - d[o + 8 + (i & 1)];
		}
		attributes = new short[40];
		attributes[1] = d[o + 4];
		attributes[2] = d[o + 4];
		attributes[15] = d[o + 14];
		flags = IN_WORLD | FROM_DATA | VISIBLE | KEPT;
		stageIndex = -1;
		scriptStep = 0;
		speed = 0;
		repeat = -1;
		skillActive = false;
		specialActive = false;
		setAnimation(d[o + 15]);
		return true;
	}

	public void activate() {
		start();
	}

	/** Lets go of the actor's own copy of its animation. */
	public void onDeactivated() {
		if (animation != null) {
			animation.release();
			animation = null;
		}
	}

	/** An actor on a cut-scene stage stays until the stage is over. */
	public boolean canDeactivate() {
		return stageIndex < 0;
	}

	/** Brings the actor back, or takes it out of the world for good: its record says it is gone. */
	public void setActive(boolean active) {
		stageIndex = -1;
		status = active ? status & ~GONE : status | GONE;
		setInitValue(actorId, (short) 2, status);
		if (!active) {
			MainCanvas.deactivateActor(listIndex);
		}
	}

	public void tick() {
		if (animation != null) {
			animation.next(repeat != 0);
		}
	}

	/** Off the stage a plain actor stops where it is. */
	public void think() {
		speed = 0;
	}

	/** Moves in the facing at the actor's speed, axis by axis, as far as walls and map edges allow. */
	public void move() {
		if (speed == 0) {
			return;
		}
		int dx = Util.xComponent(speed, facing * 64);
		int dy = Util.yComponent(speed, facing * 64);
		if (!hitsWall(posX + dx, posY)) {
			posX += dx;
		}
		if (!hitsWall(posX, posY + dy)) {
			posY += dy;
		}
	}

	private boolean hitsWall(int x, int y) {
		int size = MainCanvas.map.layer.tileSize;
		int left = (x >> 8) + box[0];
		int top = (y >> 8) + box[1];
		int right = (x >> 8) + box[2] - 1;
		int bottom = (y >> 8) + box[3] - 1;
		for (int ty = top; ty < bottom + size; ty += size) {
			for (int tx = left; tx < right + size; tx += size) {
				if (blocked(Math.min(tx, right), Math.min(ty, bottom))) {
					return true;
				}
			}
		}
		return false;
	}

	/** True outside the map and on cells of the blocking grid. */
	public static boolean blocked(int x, int y) {
		MapLoader m = MainCanvas.map.layer;
		if (x < 0 || y < 0 || x >= m.width || y >= m.height) {
			return true;
		}
		return GameData.layerData[y / m.tileSize][x / m.tileSize] != 0;
	}

	/** True when the map point lies in the actor's box. */
	public boolean contains(int x, int y) {
		int px = posX >> 8;
		int py = posY >> 8;
		return x >= px + box[0] && x < px + box[2] && y >= py + box[1] && y < py + box[3];
	}

	/** True when the two actors' boxes overlap. */
	public boolean touches(Actor other) {
		int dx = (other.posX >> 8) - (posX >> 8);
		int dy = (other.posY >> 8) - (posY >> 8);
		return box[0] < other.box[2] + dx && other.box[0] + dx < box[2] && box[1] < other.box[3] + dy && other.box[1] + dy < box[3];
	}

	public void hurt(int damage) {
		attributes[1] = (short) Math.max(0, attributes[1] - damage);
	}

	public void draw(Graphics g) {
		if (animation != null) {
			animation.draw(g, (posX >> 8) - Camera.x, (posY >> 8) - Camera.y, facing == 2 ? Sprite.TRANS_MIRROR : 0);
		}
	}

	public void focusCamera() {
		Camera.targetX = posX >> 8;
		Camera.targetY = posY >> 8;
	}

	/** One step of a cut-scene: walks on in the facing. */
	public void stageUpdate() {
		speed = 2 << 8;
		move();
		scriptStep++;
	}

	/** The skill's action plays while the skill runs. */
	public void runSkill() {
		if (action != 2) {
			setAction(2);
		}
	}

	public void runSpecial() {
		if (action != 3) {
			setAction(3);
		}
	}

	/** Property n as in the record (5 is the frames of the current action); 0x4000 | n is attributes[n]. */
	public short getProperty(int n) {
		if ((n & 0x4000) != 0) {
			return attributes[n & 0x3fff];
		}
		switch (n) {
			case 2: return (short) status;
			case 3: return (short) action;
			case 4: return attributes[1];
			case 5: return (short) (animation == null ? 0 : animation.frameCount());
			case 7: return (short) facing;
			case 8: return (short) (posX >> 8);
			case 9: return (short) (posY >> 8);
			case 15: return (short) animationId;
			default: return GameData.actorData[GameData.actorOffsets[actorId] + n];
		}
	}

	public void setFacing(int f) {
		facing = f;
	}

	public void setAction(int a) {
		action = a;
		if (animation != null) {
			animation.setAction(a);
		}
	}

	/** Plays an action once and holds its last frame. */
	public void playAction(int n) {
		setAction(n);
		repeat = 0;
	}

	public void setAnimation(int id) {
		animationId = id;
		animation = id >= 0 && GameData.animations[id] != null ? new Animation(GameData.animations[id]) : null;
	}

	/** Plays the current action from its first frame. */
	public void start() {
		if (animation != null) {
			animation.setAction(action);
		}
	}

	/** {property ids, attribute ids} kept across a level change, or null. */
	public byte[][] getSaveLayout() {
		return saveLayout;
	}

	public boolean hasFlags(int mask) {
		return (flags & mask) == mask;
	}
}
