package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Frames of one sprite sheet grouped in actions; a frame is the region {x, y, w, h} of the sheet,
 * drawn centred on its point. The loaded animations are shared: each actor plays its own copy.
 */
public class Animation {
	/** [action][frame] = {x, y, w, h}. */
	private short[][][] frames;
	private int sheet;
	public int action;
	public int frame;
	/** True once the current action has played through. */
	public boolean done;

	private Animation(int sheet, short[][][] frames) {
		this.sheet = sheet;
		this.frames = frames;
	}

	/** A copy of a shared animation, to be played on its own. */
	public Animation(Animation shared) {
		this(shared.sheet, shared.frames);
	}

	public void setAction(int a) {
		if (frames != null && a >= 0 && a < frames.length) {
			action = a;
		}
		frame = 0;
		done = false;
	}

	public int frameCount() {
		return frames == null ? 0 : frames[action].length;
	}

	/** Steps one frame: past the last it starts the action over when looping, else holds it. */
	public void next(boolean loop) {
		if (frame + 1 < frameCount()) {
			frame++;
		} else {
			done = true;
			if (loop) {
				frame = 0;
			}
		}
	}

	public void draw(Graphics g, int x, int y, int transform) {
		AnimationImage image = GameData.animationImages[sheet];
		if (frames == null || image == null || image.image == null) {
			return;
		}
		short[] f = frames[action][frame];
		g.drawRegion(image.image, f[0], f[1], f[2], f[3], transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void release() {
		frames = null;
	}

	private static int[] toInts(short[] ids) {
		int[] result = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = ids[i];
		}
		return result;
	}

	public static int[] listForMap(int level) {
		return toInts(GameData.levelAnimations[level]);
	}

	public static int[] listForLevel(int level) {
		return listForMap(level);
	}

	public static void load(int[] ids, Animation[] animations, AnimationImage[] images) {
		loadFrom("/bin/animation.bin", ids, animations, images);
	}

	/**
	 * Loads the listed animations that are not loaded yet. The file holds the sheet names (short
	 * count, UTF each), then the animations: sheet index, action count, and per action its frame
	 * count and four shorts a frame.
	 */
	public static void loadFrom(String path, int[] ids, Animation[] animations, AnimationImage[] images) {
		try {
			DataInputStream in = GameData.open(path);
			String[] names = new String[in.readShort()];
			for (int i = 0; i < names.length; i++) {
				names[i] = in.readUTF();
			}
			int count = in.readShort();
			for (int id = 0; id < count; id++) {
				int sheet = in.readShort();
				short[][][] frames = new short[in.readShort()][][];
				for (int a = 0; a < frames.length; a++) {
					frames[a] = new short[in.readShort()][4];
					for (int f = 0; f < frames[a].length; f++) {
						for (int k = 0; k < 4; k++) {
							frames[a][f][k] = in.readShort();
						}
					}
				}
				for (int i = 0; i < ids.length; i++) {
					if (ids[i] == id && animations[id] == null) {
						animations[id] = new Animation(sheet, frames);
						if (images[sheet] == null) {
							images[sheet] = new AnimationImage(names[sheet]);
						}
					}
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Creates the Image of each loaded sheet that has none. */
	public static void prepare(AnimationImage[] images) {
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null && images[i].image == null) {
				images[i].image = Util.loadImage(images[i].name);
			}
		}
	}
}
