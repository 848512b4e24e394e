/*
 * Mirrors a caller-owned grid of short values into one TiledLayer per sheet and paints those
 * layers stacked at a set origin. setTile stores a sheet and drops its layer. setCells must
 * follow, because only setCells builds layers, each sized columns by rows. refresh copies every
 * cell into every live layer, and paint calls refresh first, so edits to the shared array appear
 * on the next paint without any notice. Layers paint in index order, so a higher index is drawn
 * over a lower one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Draws a grid of cell values from tile sheets, one TiledLayer per sheet. The cell array is the
 * caller's own and may change under the view: refresh() and paint() read it again. A cell value v
 * is drawn as frame v - 1 of the sheet, that is TiledLayer tile v - 1 + firstTile.
 */
public final class BoardView {

	private int tileWidth;
	private int tileHeight;
	private int firstTile;
	private Image[] sheets;
	private TiledLayer[] layers;
	private short[] cells;
	private int columns;
	private int x;
	private int y;
	private int width;
	private int height;

	/**
	 * frameCount, the frames in a sheet, is what TiledLayer reads from the sheet itself.
	 */
	public BoardView(int tileWidth, int tileHeight, int layerCount, int frameCount, int firstTile) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.firstTile = firstTile;
		sheets = new Image[layerCount];
		layers = new TiledLayer[layerCount];
	}

	public void setTile(int layer, Image sheet) {
		sheets[layer] = sheet;
		// With its layer cleared, a sheet set after setCells is skipped by refresh and paint until
		// setCells runs again.
		layers[layer] = null;
	}

	public void setCells(short[] cells, int columns, int rows) {
		this.cells = cells;
		this.columns = columns;
		for (int i = 0; i < sheets.length; i++) {
			layers[i] = sheets[i] == null ? null : new TiledLayer(columns, rows, sheets[i], tileWidth, tileHeight);
		}
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void refresh() {
		for (int i = 0; i < layers.length; i++) {
			if (layers[i] != null) {
				for (int cell = 0; cell < cells.length; cell++) {
					// The flat index splits into column and row: with 8 columns, index 19 is
					// column 3, row 2. When firstTile is 1, a cell value of 0 maps to tile 0,
					// which TiledLayer draws as empty.
					layers[i].setCell(cell % columns, cell / columns, cells[cell] - 1 + firstTile);
				}
			}
		}
	}

	/**
	 * Paints the cells inside the bounds and the Graphics' own clip, which it leaves as it was.
	 */
	public void paint(Graphics graphics) {
		refresh();
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// clipRect intersects with the clip already set, so the bounds can only narrow what the
		// caller allowed.
		graphics.clipRect(x, y, width, height);
		for (int i = 0; i < layers.length; i++) {
			if (layers[i] != null) {
				layers[i].setPosition(x, y);
				layers[i].paint(graphics);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
