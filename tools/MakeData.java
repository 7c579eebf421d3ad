/*
 * Generates every binary data file and placeholder image the game loads; main creates bin and img
 * under OUT, then calls one writer per file. Each binary writer calls begin for a fresh in-memory
 * DataOutputStream, writes through out, shorts or shortsRaw, and finishes with end. Because out
 * and bytes are shared, the writers must run one after another. maps fills grids, which level0 and
 * level1 read for their blocking grids, so it must come first. level0 and level1 build the actors
 * list through actor before levelFile writes it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data and placeholder art into src/main/resources. Run by hand from the
 * project folder, then commit its output: java tools/MakeData.java
 */
public class MakeData {
	/**
	 * The path is relative, so output lands in the right place only when the tool runs from the
	 * project folder.
	 */
	static final String OUT = "src/main/resources";
	// direction codes, as the game's key masks
	static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8;
	// script commands, as unnamed.Scene reads them
	static final int END = 0, DIALOG = 1, CHOICE = 2, PAN = 3, STAGE = 4, CLEAR = 5, LEVEL = 6, CREDITS = 7;
	// type indexes: player, plain actor, pick-up, enemy, boss, trigger once, door, event link, event animation
	static final short[] CLASS_IDS = {1, 10, 2, 21, 68, 27, 28, 52, 200};
	/**
	 * Indexes into CLASS_IDS; actor records store these indexes rather than the ids.
	 */
	static final int PLAYER = 0, PLAIN = 1, PROP = 2, ENEMY = 3, BOSS = 4, ONCE = 5, DOOR = 6, LINK = 7, MARK = 8;
	// animation ids: sprite sheet and frames per action
	static final String[] SHEETS = {"hero", "enemy", "boss", "npc", "prop", "mark", "faces"};
	/**
	 * Frames per action for each sheet, in SHEETS order; the hero has four actions of 1, 2, 3 and
	 * 3 frames.
	 */
	static final int[][] ACTIONS = {{1, 2, 3, 3}, {1, 2}, {1, 2}, {1, 2, 2}, {1}, {4}, {2, 2}};
	/**
	 * Frame width and height for each sheet, used both for the frame rectangles and for the size
	 * of the sheet image.
	 */
	static final int[][] SIZES = {{20, 24}, {20, 24}, {40, 40}, {20, 24}, {12, 12}, {8, 12}, {40, 40}};
	static final int[] COLORS = {0x3060ff, 0xe02020, 0x801010, 0x20c040, 0xffe040, 0xff8000, 0xe0b090};

	public static void main(String[] args) throws IOException {
		new File(OUT + "/bin").mkdirs();
		new File(OUT + "/img").mkdirs();
		helpAbout();
		sounds();
		config();
		dialogs();
		defaults();
		animations();
		maps();
		level0();
		level1();
		art();
	}

	/**
	 * Set by begin and shared by every writer, so each file must start with begin or it would
	 * carry the previous file's bytes.
	 */
	static DataOutputStream out;
	static ByteArrayOutputStream bytes;

	static void begin() {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	/**
	 * Copies the bytes gathered since begin. DataOutputStream writes straight through to the byte
	 * array, so no flush is needed.
	 */
	static void end(String name) throws IOException {
		FileOutputStream file = new FileOutputStream(OUT + "/bin/" + name);
		file.write(bytes.toByteArray());
		file.close();
	}

	/**
	 * Length-prefixed: the count goes first as a short, then each value, so shorts(3, 4) writes 2,
	 * 3, 4. writeShort keeps only the low 16 bits of each int.
	 */
	static void shorts(int... values) throws IOException {
		out.writeShort(values.length);
		for (int v : values) {
			out.writeShort(v);
		}
	}

	static void helpAbout() throws IOException {
		begin();
		// An int count, then each string in modified UTF-8; writeUTF adds a two-byte length, so a
		// string must stay under 65535 encoded bytes.
		out.writeInt(1);
		out.writeUTF("方向键或2、4、6、8：移动|5或确定键：射击|1：切换武器|3：投掷手雷|7：特殊武器|0：人物属性|"
				+ "左软键：确定，跳过过场|右软键：返回，暂停|手枪的子弹用不完，另两种枪的子弹要捡。|"
				+ "走近人物可以对话，走进出口进入下一关。|消灭敌人首领即可完成任务。");
		out.writeInt(1);
		out.writeUTF("反恐行动|版本 1.0|俯视角射击游戏|按右软键返回");
		end("help_about.bin");
	}

	/** Six short MIDI tracks: a few notes each, one instrument. */
	static void sounds() throws IOException {
		begin();
		out.writeInt(6);
		for (int t = 0; t < 6; t++) {
			ByteArrayOutputStream track = new ByteArrayOutputStream();
			// Delta 0, then a program change on channel 0 to instrument t × 8.
			track.write(new byte[]{0, (byte) 0xc0, (byte) (t * 8)});
			for (int n = 0; n < 8; n++) {
				// Each track starts two semitones higher and follows the offsets; track 1 plays
				// 50, 54, 57, 62, 57, 54, 50, 45.
				int note = 48 + t * 2 + new int[]{0, 4, 7, 12, 7, 4, 0, -5}[n];
				// Each note is a note-on at velocity 90, then a note-off 0x60 ticks later, one
				// beat at the division set below.
				track.write(new byte[]{0, (byte) 0x90, (byte) note, 90, 0x60, (byte) 0x80, (byte) note, 0});
			}
			// The end-of-track meta event closes the MTrk chunk.
			track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
			ByteArrayOutputStream midi = new ByteArrayOutputStream();
			DataOutputStream m = new DataOutputStream(midi);
			m.writeBytes("MThd");
			// Header length 6, format 0, one track, 96 ticks per quarter note.
			m.writeInt(6);
			m.writeShort(0);
			m.writeShort(1);
			m.writeShort(96);
			m.writeBytes("MTrk");
			m.writeInt(track.size());
			track.writeTo(m);
			// Each s.bin entry is the MIDI file's byte length as an int, followed by the file
			// itself.
			out.writeInt(midi.size());
			midi.writeTo(out);
		}
		end("s.bin");
	}

	static void config() throws IOException {
		begin();
		shorts(toInts(CLASS_IDS));
		out.writeShort(3); // text styles: {colour type, font}
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(3);
		out.writeShort(1);
		out.writeShort(6); // the faces
		out.writeShort(SHEETS.length);
		out.writeShort(SHEETS.length);
		// One list of animation ids per level: level 0 loads sheets 0, 1, 3, 4, 5, 6, and level 1
		// takes boss (2) in place of npc (3).
		out.writeShort(2); // animations of each level
		shorts(0, 1, 3, 4, 5, 6);
		shorts(0, 1, 2, 4, 5, 6);
		end("config.bin");
	}

	static int[] toInts(short[] s) {
		int[] r = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			r[i] = s[i];
		}
		return r;
	}

	/** The choices: prompt, its signs, and each option with the script it runs. */
	static void dialogs() throws IOException {
		begin();
		out.writeShort(1);
		out.writeUTF("你想先了解什么？");
		// The prompt's sign list; like every list written by shorts, it carries its count first.
		shorts(2, 2, 2, 4, 3, 0);
		out.writeShort(2);
		out.writeUTF("出口在哪里");
		// Option one shows text 2 in mode 1 with no face, then pans the camera to 600, 440, where
		// level 0's exit door stands.
		shorts(DIALOG, 2, -1, -1, 0, 1, PAN, 600, 440, END);
		out.writeUTF("附近有什么");
		// Option two shows text 3 in mode 2, then runs stage 1 with actor 14.
		shorts(DIALOG, 3, 1, -1, 0, 2, STAGE, 1, 14, END);
		end("dialog.bin");
	}

	static void defaults() throws IOException {
		begin();
		// Forty slots indexed like the player's attributes, which the tests read at 1 for hit
		// points and 37 for grenades.
		int[] stats = new int[40];
		stats[1] = 100; // hit points and their maximum
		stats[2] = 100;
		stats[3] = 50; // armour
		stats[4] = 50;
		stats[5] = 12; // attack
		stats[6] = 8; // defence
		stats[7] = 0; // experience, of [15]
		stats[15] = 100;
		stats[19] = 1; // rank
		stats[37] = 3; // grenades
		shorts(stats);
		out.writeShort(4);
		for (int a : new int[]{0, 60, 30, 2}) {
			out.writeInt(a);
		}
		end("default.bin");
	}

	static void animations() throws IOException {
		begin();
		out.writeShort(SHEETS.length);
		for (String s : SHEETS) {
			out.writeUTF(s);
		}
		out.writeShort(SHEETS.length);
		for (int i = 0; i < SHEETS.length; i++) {
			out.writeShort(i);
			out.writeShort(ACTIONS[i].length);
			for (int frames : ACTIONS[i]) {
				out.writeShort(frames);
				for (int f = 0; f < frames; f++) {
					// Each frame is one rectangle at 0, 0 of the sheet's size, so every frame
					// draws the whole sheet image.
					shortsRaw(0, 0, SIZES[i][0], SIZES[i][1]);
				}
			}
		}
		end("animation.bin");
	}

	static void shortsRaw(int... values) throws IOException {
		for (int v : values) {
			out.writeShort(v);
		}
	}

	/**
	 * Filled by maps and read by levelFile, so maps must run before level0 and level1.
	 */
	static byte[][] grids = new byte[2][];

	/** Tiles: 0 floor, 1 wall, 2 exit. Walls ring each map; the blocking grid is the walls. */
	static void maps() throws IOException {
		begin();
		out.writeInt(2);
		grids[0] = grid(40, 30);
		// Level 0's inner walls are row 10 from column 5 to 19 and column 25 from row 0 to 17; at
		// 16 pixels a tile, row 10 starts at y 160.
		for (int c = 5; c < 20; c++) {
			grids[0][10 * 40 + c] = 1;
		}
		for (int r = 0; r < 18; r++) {
			grids[0][r * 40 + 25] = 1;
		}
		// The index is row × columns + column, here 27 × 40 + 37 = 1117.
		grids[0][27 * 40 + 37] = 2;
		grids[1] = grid(30, 20);
		for (int r = 5; r < 15; r++) {
			grids[1][r * 30 + 12] = 1;
		}
		grids[1][17 * 30 + 2] = 2;
		for (int l = 0; l < 2; l++) {
			out.writeUTF("tiles");
			// Each map writes its tile size of 16, then columns, rows and 1, then one byte per
			// tile.
			shortsRaw(16, l == 0 ? 40 : 30, l == 0 ? 30 : 20, 1);
			out.write(grids[l]);
		}
		end("map.bin");
	}

	static byte[] grid(int columns, int rows) {
		byte[] g = new byte[columns * rows];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				// Border cells are walls, so every map is closed on all four sides.
				g[r * columns + c] = (byte) (r == 0 || c == 0 || r == rows - 1 || c == columns - 1 ? 1 : 0);
			}
		}
		return g;
	}

	static java.util.List<Integer> actors;

	/** One actor record; its box is w by h around x, y. */
	static void actor(int type, int link, int status, int hp, int event, int facing, int x, int y, int w, int h, int param, int animation) {
		// Sixteen ints per record, with x and y kept both as the point and as the box around it.
		// For example, 200, 80 with a 48 by 48 box gives 176, 56 to 224, 104. Field 6 is 10 for
		// the player and 5 for every other type.
		int[] r = {type, link, status, 0, hp, event, type == PLAYER ? 10 : 5, facing, x, y, x - w / 2, y - h / 2, x + w / 2, y + h / 2, param, animation};
		for (int v : r) {
			actors.add(v);
		}
	}

	static void levelFile(int level, int columns, int[][] stages) throws IOException {
		begin();
		int[] data = new int[actors.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = actors.get(i);
		}
		// The records go out as one length-prefixed list, 16 values per actor.
		shorts(data);
		out.writeShort(stages.length);
		for (int[] s : stages) {
			out.writeShort(s[0]);
			// Each stage writes its first value, then the rest as a length-prefixed list.
			shorts(java.util.Arrays.copyOfRange(s, 1, s.length));
		}
		byte[] g = grids[level];
		// Rows come from the grid size, for example 1200 / 40 = 30 for level 0.
		out.writeShort(g.length / columns);
		out.writeShort(columns);
		for (byte b : g) {
			// Only walls block, so exit tiles (2) are written as 0.
			out.writeByte(b == 1 ? 1 : 0);
		}
		end("level" + level + ".bin");
	}

	/** The level's data ([0] its target), events, and dialog texts each with its signs. */
	static void sceneFile(int level, int target, int[][] events, String[] texts, int[][] signs) throws IOException {
		begin();
		// The target goes out as a one-element list, and -1 when the level has none.
		shorts(target);
		out.writeShort(events.length);
		for (int[] e : events) {
			shorts(e);
		}
		out.writeShort(texts.length);
		for (int i = 0; i < texts.length; i++) {
			out.writeUTF(texts[i]);
			shorts(signs[i]);
		}
		end("scene" + level + ".bin");
	}

	static void level0() throws IOException {
		actors = new java.util.ArrayList<>();
		actor(PLAYER, -1, 4, 100, -1, 0, 80, 80, 20, 24, 0, 0); // 0
		actor(PLAIN, -1, 0, 10, -1, 2, 200, 80, 20, 24, 0, 3); // 1 the guide
		actor(DOOR, -1, 0, 1, 0, 0, 200, 80, 48, 48, 0, -1); // 2 talk to the guide, each time
		actor(LINK, -1, 0, 1, -1, 0, 200, 80, 20, 24, 0, -1); // 3 shows the mark over the guide
		actor(MARK, -1, 2, 1, -1, 0, 200, 80, 8, 12, 0, 5); // 4 the mark's animation
		actor(ENEMY, -1, 0, 40, -1, 2, 460, 80, 20, 24, 1, 1); // 5
		actor(ENEMY, -1, 0, 40, -1, 2, 300, 300, 20, 24, 1, 1); // 6
		actor(ENEMY, -1, 0, 40, -1, 2, 520, 360, 20, 24, 1, 1); // 7
		actor(PROP, -1, 0, 1, -1, 0, 120, 200, 12, 12, 0, 4); // 8 hit points
		actor(PROP, -1, 0, 1, -1, 0, 160, 200, 12, 12, 1, 4); // 9 ammo
		actor(PROP, -1, 0, 1, -1, 0, 200, 200, 12, 12, 2, 4); // 10 grenade
		actor(PROP, -1, 0, 1, -1, 0, 240, 200, 12, 12, 3, 4); // 11 special
		actor(ONCE, -1, 0, 1, 1, 0, 80, 300, 32, 40, 0, -1); // 12 starts the cut-scene
		actor(PLAIN, -1, 2, 10, -1, 0, 40, 340, 20, 24, 0, 3); // 13 walks in stage 0, skippable
		actor(PLAIN, -1, 2, 10, -1, 2, 330, 150, 20, 24, 1, 3); // 14 walks in stage 1, camera on the player
		actor(DOOR, -1, 0, 1, 2, 0, 600, 440, 40, 40, 0, -1); // 15 the exit to level 1
		// Stage 0 lists actor 13 and stage 1 lists actor 14, each after its leading value.
		levelFile(0, 40, new int[][]{{40, 13}, {30, 14}});
		// Event 0 shows texts 0 and 1, then choice 0; event 1 runs stage 0; event 2 clears level 0
		// and moves to level 1. Only text 0 has signs.
		sceneFile(0, -1, new int[][]{
				{DIALOG, 0, 1, 0, 0, 0, DIALOG, 1, 1, 1, 1, 3, CHOICE, 0},
				{STAGE, 0, 13, END},
				{CLEAR, LEVEL, 1, 40, 40, RIGHT, 1, DIALOG, 0, -1, -1, 0, 1, END}},
				new String[]{"站住！前面是恐怖分子的营地，你是麦克队长吧？", "我是本地的向导，可以帮你一点小忙。",
						"出口就在营地的东南角。", "看，那边有人过来了。"},
				new int[][]{{0, 1, 3, 5, 2, 1, 11, 3, 0, 12, 0, 0}, {}, {}, {}});
	}

	static void level1() throws IOException {
		actors = new java.util.ArrayList<>();
		actor(PLAYER, -1, 4, 100, -1, 0, 40, 40, 20, 24, 0, 0); // 0
		actor(DOOR, -1, 0, 1, 0, 0, 40, 280, 32, 32, 0, -1); // 1 back to level 0
		actor(BOSS, -1, 0, 150, 1, 2, 380, 160, 40, 40, 1, 2); // 2 the target
		actor(ENEMY, -1, 0, 40, -1, 2, 240, 250, 20, 24, 1, 1); // 3
		actor(PROP, -1, 0, 1, -1, 0, 100, 150, 12, 12, 0, 4); // 4 hit points
		levelFile(1, 30, new int[0][]);
		// Event 0, door 1's, goes back to level 0 at 560, 400 facing up; event 1, the boss's,
		// clears the stage and rolls the credits.
		sceneFile(1, 2, new int[][]{
				{LEVEL, 0, 560, 400, UP, 0},
				{CLEAR, CREDITS}},
				new String[]{"这里就是恐怖组织的基地，消灭他们的头目！"},
				new int[][]{{}});
	}

	static void png(String name, int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		save(image, name);
	}

	static void save(BufferedImage image, String name) throws IOException {
		ImageIO.write(image, "png", new File(OUT + "/img/" + name + ".png"));
	}

	/** A strip of the ten digits, drawn so that numbers on the screen can be read. */
	static void digits(String name, int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w * 10, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// The font height equals the cell height and the baseline sits 2 pixels above the bottom,
		// so digit d is drawn in the cell starting at d × w.
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h));
		g.setColor(new Color(rgb));
		for (int d = 0; d < 10; d++) {
			g.drawString(String.valueOf(d), d * w, h - 2);
		}
		save(image, name);
	}

	/** Flat-colour placeholders, each as large as the drawing code needs. */
	static void art() throws IOException {
		png("logo_1", 200, 100, 0x204080);
		png("logo_2", 200, 100, 0x208040);
		png("logo_3", 200, 100, 0x804020);
		png("BackGround", 320, 240, 0x283848);
		png("Marrow", 12, 12, 0xffff00);
		png("BGBlock", 200, 40, 0x405060);
		png("story", 240, 160, 0x402828);
		png("story2", 240, 160, 0x282840);
		png("UIshuxing", 320, 240, 0xc0c0a0);
		// ARGB, so the cleared rectangles below stay transparent in the saved PNG.
		BufferedImage face = new BufferedImage(140, 36, BufferedImage.TYPE_INT_ARGB);
		Graphics2D f = face.createGraphics();
		f.setColor(new Color(0x505050));
		f.fillRect(0, 0, 140, 36);
		// AlphaComposite.Clear turns the following fills into transparent holes.
		f.setComposite(java.awt.AlphaComposite.Clear);
		f.fillRect(54, 6, 75, 6); // the hit point bar shows through
		f.fillRect(55, 25, 62, 4);
		save(face, "face");
		png("money", 16, 16, 0xffd000);
		png("hp", 16, 16, 0xff0000);
		png("shop", 16, 16, 0x00a0a0);
		png("menu", 16, 16, 0xa000a0);
		png("shoulei", 16, 16, 0x408040);
		png("fengshu", 16, 16, 0xc0a000);
		png("border", 8, 8, 0xa0a0c0);
		png("L_edge", 8, 8, 0x8080a0);
		png("T_edge", 8, 8, 0x8080a0);
		png("arrow", 10, 10, 0xffff00);
		png("UI1", 320, 30, 0x303030);
		png("SelectBox", 24, 22, 0xffff00);
		png("Weapons1", 100, 21, 0x707070);
		png("Weapons2", 100, 21, 0xc0c0c0);
		png("BulletCount", 30, 16, 0x806020);
		png("danger", 84, 60, 0xff2020);
		png("li0", 32, 32, 0xffffff);
		png("li1", 32, 32, 0x808080);
		png("hint1", 280, 40, 0x304050);
		png("hint2", 280, 40, 0x305040);
		png("hint3", 280, 40, 0x503040);
		png("PB1", 200, 10, 0x40c040);
		png("PB2", 204, 14, 0x404040);
		png("loading", 64, 64, 0x606060);
		digits("suzi", 8, 10, 0xffffff);
		digits("num1", 8, 10, 0xffff00);
		digits("num2", 8, 10, 0x00ffff);
		digits("LNumbers", 12, 16, 0xffffff);
		// Three 16-pixel tiles side by side, in the tile order floor, wall, exit used by the map
		// grids.
		BufferedImage tiles = new BufferedImage(48, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tiles.createGraphics();
		int[] tileColors = {0x607048, 0x484848, 0xc08030};
		for (int t = 0; t < 3; t++) {
			g.setColor(new Color(tileColors[t]));
			g.fillRect(t * 16, 0, 16, 16);
		}
		save(tiles, "tiles");
		for (int i = 0; i < SHEETS.length; i++) {
			// One frame's size for each sheet, matching the single-rectangle frames written to
			// animation.bin.
			png(SHEETS[i], SIZES[i][0], SIZES[i][1], COLORS[i]);
		}
	}
}
