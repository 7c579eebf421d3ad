package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

/** The game's tables: classes, text styles, dialogs' choices, defaults and the level's actors. */
public class GameData {
	private static GameData instance;

	/** Class id of each actor type index. */
	public static short[] classIds;
	/** Each text style as {colour type, font}. */
	public static short[][] textStyles;
	public static short faceAnimationIndex;
	public static int animationCount;
	public static Animation[] animations;
	public static AnimationImage[] animationImages;
	/** The animation ids that each level needs. */
	public static short[][] levelAnimations;

	public static String[] choicePrompts;
	/** Per choice, its prompt's signs as triples: char index, kind, argument. */
	public static short[][] choiceSigns;
	public static String[][] choiceOptions;
	/** Per choice and option, the script that the option runs. */
	public static short[][][] choiceData;
	/** The option picked in each choice. */
	public static int[] choiceResults;

	public static short[] defaultStats;
	public static int[] defaultAmmo;

	public static int actorCount;
	/** Every actor's record of 16 shorts, at actorOffsets[id]. */
	public static short[] actorData;
	public static int[] actorOffsets;
	public static int stageCount;
	public static short[] stageLengths;
	public static short[] stageActorCounts;
	public static short[][] stageActors;
	/** The level's blocking grid, [row][column], one cell a tile; non-zero blocks. */
	public static byte[][] layerData;
	/** The game's flag bits. */
	public static int flags;
	/** The actor records of the levels visited in this game, kept as they were left. */
	private static final Hashtable visited = new Hashtable();

	public static GameData getInstance() {
		if (instance == null) {
			instance = new GameData();
		}
		return instance;
	}

	static DataInputStream open(String path) {
		return new DataInputStream(GameData.class.getResourceAsStream(path));
	}

	static short[] readShorts(DataInputStream in) throws Exception {
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	public void loadConfig() {
		try {
			DataInputStream in = open("/bin/config.bin");
			classIds = readShorts(in);
			textStyles = new short[in.readShort()][];
			for (int i = 0; i < textStyles.length; i++) {
				textStyles[i] = new short[]{in.readShort(), in.readShort()};
			}
			faceAnimationIndex = in.readShort();
			animationCount = in.readShort();
			animations = new Animation[animationCount];
			animationImages = new AnimationImage[in.readShort()];
			levelAnimations = new short[in.readShort()][];
			for (int i = 0; i < levelAnimations.length; i++) {
				levelAnimations[i] = readShorts(in);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadDialogs() {
		try {
			DataInputStream in = open("/bin/dialog.bin");
			int n = in.readShort();
			choicePrompts = new String[n];
			choiceSigns = new short[n][];
			choiceOptions = new String[n][];
			choiceData = new short[n][][];
			choiceResults = new int[n];
			for (int i = 0; i < n; i++) {
				choicePrompts[i] = in.readUTF();
				choiceSigns[i] = readShorts(in);
				choiceOptions[i] = new String[in.readShort()];
				choiceData[i] = new short[choiceOptions[i].length][];
				for (int j = 0; j < choiceOptions[i].length; j++) {
					choiceOptions[i][j] = in.readUTF();
					choiceData[i][j] = readShorts(in);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadDefaults() {
		try {
			DataInputStream in = open("/bin/default.bin");
			defaultStats = readShorts(in);
			defaultAmmo = new int[in.readShort()];
			for (int i = 0; i < defaultAmmo.length; i++) {
				defaultAmmo[i] = in.readInt();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the level's actors, stages and blocking grid. A level change back to a level visited
	 * in this game takes its actors as they were left; a new or continued game starts afresh.
	 */
	public void loadLevel(int level) {
		try {
			DataInputStream in = open("/bin/level" + level + ".bin");
			actorData = readShorts(in);
			actorCount = actorData.length / 16;
			actorOffsets = new int[actorCount];
			for (int i = 0; i < actorCount; i++) {
				actorOffsets[i] = i * 16;
			}
			if (MainCanvas.loadMode != 2) {
				visited.clear();
			}
			Integer key = new Integer(level);
			if (visited.get(key) != null) {
				actorData = (short[]) visited.get(key);
			}
			visited.put(key, actorData);
			stageCount = in.readShort();
			stageLengths = new short[stageCount];
			stageActorCounts = new short[stageCount];
			stageActors = new short[stageCount][];
			for (int i = 0; i < stageCount; i++) {
				stageLengths[i] = in.readShort();
				stageActors[i] = readShorts(in);
				stageActorCounts[i] = (short) stageActors[i].length;
			}
			layerData = new byte[in.readShort()][in.readShort()];
			for (int i = 0; i < layerData.length; i++) {
				in.readFully(layerData[i]);
			}
			in.close();
			MainCanvas.actorSlots = new short[actorCount];
			MainCanvas.actorCells = new long[actorCount];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
