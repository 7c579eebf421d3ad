package unnamed;

import java.io.DataInputStream;

/**
 * The level's scripts. An event is a list of commands, each an opcode and its arguments, run by
 * update() in state 16 until one hands over to another state; that state returns to 16 and the
 * script goes on.
 */
public class Scene {
	/** END: back to play. */
	static final int END = 0;
	/** DIALOG text speaker face side mode. */
	static final int DIALOG = 1;
	/** CHOICE id: the picked option's script runs next. */
	static final int CHOICE = 2;
	/** PAN x y: the camera glides to the map point and back. */
	static final int PAN = 3;
	/** STAGE stage actor: a cut-scene; when the actor's camera mode is 0 it runs in play, skippable. */
	static final int STAGE = 4;
	/** CLEAR: the kill score panel. */
	static final int CLEAR = 5;
	/** LEVEL level x y direction dialog: a level change; with dialog the script goes on there. */
	static final int LEVEL = 6;
	/** CREDITS: the ending. */
	static final int CREDITS = 7;

	/** Pairs of title and text. */
	public static String[] tips;
	/** Per item kind: 1 counted for the whole game, 2 for the level. */
	public static byte[] itemTypes;
	public static short[] itemCounts;
	/** Per item kind: 1 once one has been found. */
	public static byte[] itemFlags;
	/** [0] the actor id of the level's target, -1 for none. */
	public static short[] levelData;
	public static short[][] levelEvents;
	public static String[] dialogTexts;
	public static short[][] dialogSigns;
	public static boolean paused;
	public static int skillTimer;
	public static int specialTimer;
	public static EnemyActor target;
	private static short[] script;
	private static int position;
	private static int choice = -1;

	public static void init() {
		tips = new String[]{"提示", "按1键切换武器，手枪的子弹用不完。", "提示", "按3键投掷手雷，炸伤前方的敌人。",
				"提示", "按7键使用特殊武器，打击屏幕上所有敌人。", "提示", "血量不足时寻找医药包。"};
		itemTypes = new byte[]{2, 1, 1, 1};
		itemCounts = new short[itemTypes.length];
		itemFlags = new byte[itemTypes.length];
	}

	public static int pickTip() {
		return tips.length == 0 ? -1 : Util.random(0, tips.length / 2 - 1);
	}

	/** Reads the level's data, events, and dialog texts with their signs. */
	public static void loadLevel(int level) {
		try {
			DataInputStream in = GameData.open("/bin/scene" + level + ".bin");
			levelData = GameData.readShorts(in);
			levelEvents = new short[in.readShort()][];
			for (int i = 0; i < levelEvents.length; i++) {
				levelEvents[i] = GameData.readShorts(in);
			}
			dialogTexts = new String[in.readShort()];
			dialogSigns = new short[dialogTexts.length][];
			for (int i = 0; i < dialogTexts.length; i++) {
				dialogTexts[i] = in.readUTF();
				dialogSigns[i] = GameData.readShorts(in);
			}
			in.close();
			target = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void runEvent(int id) {
		script = levelEvents[id];
		position = 0;
		choice = -1;
		MainCanvas.setState(16);
	}

	/** The active actor with this id, or null. */
	public static Actor findActor(int id) {
		return id >= 0 && MainCanvas.actorSlots[id] >= 0 ? MainCanvas.actors[MainCanvas.actorSlots[id]] : null;
	}

	public static void update() {
		if (choice >= 0) {
			script = GameData.choiceData[choice][GameData.choiceResults[choice]];
			position = 0;
			choice = -1;
		}
		while (MainCanvas.state == 16 && !MainCanvas.stageCleared) {
			int command = script == null || position >= script.length ? END : script[position++];
			switch (command) {
				case DIALOG:
					MainCanvas.dialogId = next();
					MainCanvas.speakerId = next();
					MainCanvas.dialogFace = next();
					MainCanvas.faceSide = next();
					MainCanvas.dialogMode = next();
					MainCanvas.setState(15);
					break;
				case CHOICE:
					choice = next();
					MainCanvas.choiceId = (byte) choice;
					MainCanvas.setState(18);
					break;
				case PAN:
					MainCanvas.panTargetX = next() << 8;
					MainCanvas.panTargetY = next() << 8;
					MainCanvas.setState(17);
					break;
				case STAGE:
					MainCanvas.currentStage = next();
					MainCanvas.stageStep = -1;
					MainCanvas.stageActorId = next();
					MainCanvas.stageActor = MainCanvas.getActor(MainCanvas.stageActorId);
					if (MainCanvas.stageActor.getProperty(0x4000 | 15) != 0) {
						MainCanvas.setState(19);
					}
					break;
				case CLEAR:
					MainCanvas.stageCleared = true;
					MainCanvas.displayedKills = 0;
					break;
				case LEVEL: {
					int level = next();
					int x = next();
					int y = next();
					int direction = next();
					boolean dialog = next() != 0;
					if (!dialog) {
						script = null;
					}
					MainCanvas.changeLevel(level, x, y, direction, dialog);
					break;
				}
				case CREDITS:
					script = null;
					MainCanvas.setState(28);
					break;
				default:
					script = null;
					MainCanvas.setState(4);
					break;
			}
		}
	}

	private static short next() {
		return script[position++];
	}

	/** Counts the grenade down; when it is over it blasts the enemies near its point and gives false. */
	public static boolean updateSkill() {
		if (--skillTimer > 0) {
			return true;
		}
		skillTimer = 0;
		Player player = MainCanvas.player;
		player.skillActive = false;
		int x = (player.posX >> 8) + Util.xComponent(64, player.facing * 64);
		int y = (player.posY >> 8) + Util.yComponent(64, player.facing * 64);
		EffectLayer.addBlast(x, y, 48);
		blast(x, y, 48, 60);
		return false;
	}

	/** Counts the special down; when it is over it hits every enemy in view and gives false. */
	public static boolean updateSpecial() {
		if (--specialTimer > 0) {
			return true;
		}
		specialTimer = 0;
		MainCanvas.player.specialActive = false;
		blast(Camera.x + Screen.centerX, Camera.y + Screen.centerY, -1, 100);
		return false;
	}

	/** Hurts the enemies within radius of the point, or with radius -1 every one in view. */
	private static void blast(int x, int y, int radius, int damage) {
		int next;
		for (int i = MainCanvas.activeHead; i >= 0; i = next) {
			next = MainCanvas.nextLinks[i];
			Actor a = MainCanvas.actors[i];
			int dx = (a.posX >> 8) - x;
			int dy = (a.posY >> 8) - y;
			boolean near = radius < 0 ? Math.abs(dx) < Screen.centerX && Math.abs(dy) < Screen.centerY : Util.distance(dx, dy) <= radius;
			if (a instanceof EnemyActor && near) {
				if (radius < 0) {
					EffectLayer.addBlast(a.posX >> 8, a.posY >> 8, 24);
				}
				a.hurt(damage);
			}
		}
	}
}
