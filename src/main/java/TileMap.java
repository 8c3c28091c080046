import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The stage map: a grid of cells, each with four byte layers. Layer 0 is the tile index drawn
 * (bit 1 marks a cell a grid step may not end on, bit 2 a cell that stops it), layer 1 the actor
 * markers (-1 empty), layer 2 the collision kind that tileAt reports (0 free, 32 a corner to slide
 * round, 0x40 passable) and layer 3 the bullet markers (slot - 127, 0 empty).
 */
public final class TileMap {
	private static byte[][] layers;
	private static short tileW = 16;
	private static short tileH = 16;
	private static short cols;
	private static short rows;
	private static Tile[] tiles;

	/**
	 * Drops the current map; a load pass calls it before reading the next stage.
	 */
	public static final void clear() {
		layers = null;
		cols = 0;
		rows = 0;
	}

	/**
	 * Reads tile size, grid size, then layer 0 and layer 2 row by row. Layers 1 and 3 start empty.
	 */
	public static final void load(DataInputStream in, Tile[] tileSet) throws Exception {
		tileW = in.readShort();
		tileH = in.readShort();
		cols = in.readShort();
		rows = in.readShort();
		byte[][] cells = new byte[4][cols * rows];
		in.readFully(cells[0]);
		in.readFully(cells[2]);
		for (int i = 0; i < cells[1].length; ++i) {
			cells[1][i] = -1;
		}
		tiles = tileSet;
		layers = cells;
	}

	private static int cellOf(int x, int y) {
		if (layers == null || x < 0 || y < 0 || x >= cols * tileW || y >= rows * tileH) {
			return -1;
		}
		return y / tileH * cols + x / tileW;
	}

	/**
	 * Outside the map every point is a wall.
	 */
	public static final int tileAt(int x, int y) {
		int cell = cellOf(x, y);
		return cell < 0 ? 3 : layers[2][cell];
	}

	public static final int tileIndexAt(int x, int y) {
		int cell = cellOf(x, y);
		return cell < 0 ? 3 : layers[0][cell];
	}

	public static final int getCell(byte layer, int x, int y) {
		int cell = cellOf(x, y);
		return cell < 0 ? -1 : layers[layer][cell];
	}

	public static final void setCell(byte layer, int x, int y, byte value) {
		int cell = cellOf(x, y);
		if (cell >= 0) {
			layers[layer][cell] = value;
		}
	}

	public static final int tileWidth() {
		return tileW;
	}

	public static final int tileHeight() {
		return tileH;
	}

	public static final int mapWidth() {
		return cols * tileW;
	}

	public static final int mapHeight() {
		return rows * tileH;
	}

	public static final int getCols() {
		return cols;
	}

	public static final int getRows() {
		return rows;
	}

	/**
	 * Draws the cells under the camera view.
	 */
	public static final void paint(Graphics g, int camX, int camY, int width, int height) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		int lastCol = Math.min(cols - 1, (camX + width) / tileW);
		int lastRow = Math.min(rows - 1, (camY + height) / tileH);
		for (int row = camY / tileH; row <= lastRow; ++row) {
			for (int col = camX / tileW; col <= lastCol; ++col) {
				tiles[layers[0][row * cols + col]].paintFrame(g, 0, col * tileW - camX, row * tileH - camY, Graphics.TOP | Graphics.LEFT, 0);
			}
		}
	}
}
