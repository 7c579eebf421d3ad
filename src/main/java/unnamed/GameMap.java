/*
 * Renders the visible tiles of each layer, in layer order, into one screen-sized image that draw
 * copies to the screen. init must run before update, which draws into that image; update draws
 * nothing until loadLevel has set the tileset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws the map's tiles into an off-screen view, redrawn only when the view moves or changes. */
public class GameMap {
	private static Image view;
	private static Image tileset;
	public MapLoader layer;
	private int viewX = -1;
	private int viewY = -1;

	public GameMap(MapLoader layer) {
		this.layer = layer;
	}

	public static void init() {
		view = Image.createImage(Screen.width, Screen.height);
	}

	/** Takes the level's tileset image from MapLoader.cache, loading it there first if needed. */
	public static void loadLevel(int level) {
		MapLoader loader = MapLoader.getInstance();
		if (MapLoader.cache == null) {
			MapLoader.cache = new java.util.Hashtable();
		}
		tileset = (Image) MapLoader.cache.get(loader.tileset);
		if (tileset == null) {
			tileset = Util.loadImage(loader.tileset);
			MapLoader.cache.put(loader.tileset, tileset);
		}
	}

	public void update(int x, int y, boolean dirty) {
		// Redraws only when marked dirty or when the view's corner moved since the last draw.
		if (!dirty && x == viewX && y == viewY || tileset == null || layer.layers == null) {
			return;
		}
		viewX = x;
		viewY = y;
		Graphics g = view.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, Screen.width, Screen.height);
		int size = layer.tileSize;
		int perRow = tileset.getWidth() / size;
		for (int l = 0; l < layer.layers.length; l++) {
			// Size 16, y 20 and height 208 give rows 1 to 14, each touching the view.
			for (int row = y / size; row <= (y + Screen.height - 1) / size && row < layer.rows; row++) {
				for (int col = x / size; col <= (x + Screen.width - 1) / size && col < layer.columns; col++) {
					int tile = layer.layers[l][row * layer.columns + col] & 0xff;
					// Tiles count row by row across the sheet: at 8 a row and size 16, tile 13 is
					// at (80, 16).
					g.drawRegion(tileset, tile % perRow * size, tile / perRow * size, size, size, 0,
							col * size - x, row * size - y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public void draw(Graphics g, int x, int y) {
		g.drawImage(view, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}
