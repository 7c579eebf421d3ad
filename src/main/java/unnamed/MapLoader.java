package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

/** The tile layers of the current level, read from the map file. */
public class MapLoader {
	private static MapLoader instance;
	/** Tileset images by name, kept while the animations are. */
	public static Hashtable cache;
	public String tileset;
	public int tileSize;
	public int columns;
	public int rows;
	/** Map size in pixels. */
	public int width;
	public int height;
	/** [layer][row * columns + column] = tile index in the tileset. */
	public byte[][] layers;

	public static MapLoader getInstance() {
		if (instance == null) {
			instance = new MapLoader();
		}
		return instance;
	}

	/**
	 * The file holds an int count of levels, then each level: tileset name (UTF), tile size,
	 * columns, rows and layer count (shorts), and each layer's tiles, a byte each.
	 */
	public void load(int level, String path) {
		try {
			DataInputStream in = GameData.open(path);
			int count = in.readInt();
			for (int i = 0; i < count && i <= level; i++) {
				tileset = in.readUTF();
				tileSize = in.readShort();
				columns = in.readShort();
				rows = in.readShort();
				layers = new byte[in.readShort()][columns * rows];
				for (int j = 0; j < layers.length; j++) {
					in.readFully(layers[j]);
				}
			}
			in.close();
			width = columns * tileSize;
			height = rows * tileSize;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTile(int layer, int column, int row, int tile) {
		layers[layer][row * columns + column] = (byte) tile;
		MainCanvas.mapDirty = true;
	}

	/** Drops the tiles; all also drops the tileset images. */
	public void release(boolean all) {
		layers = null;
		if (all) {
			cache = null;
		}
	}
}
