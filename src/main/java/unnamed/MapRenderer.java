package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the ground layer (layer 0) of a Camera's map straight to the Graphics, under everything
 * queued; the camera draws layers 1 and up itself. Only the unbuffered mode is implemented, so
 * refresh and flush have nothing to do.
 */
public class MapRenderer
{
	Camera camera;
	boolean useBuffer;
	/** Screen rectangle of the view. */
	int viewX;
	int viewY;
	int viewWidth;
	int viewHeight;
	/** Size of the drawing surface. */
	int width;
	int height;
	/** Pixel offset of the view inside the map. */
	int scrollX;
	int scrollY;

	public MapRenderer(Camera c)
	{
		camera = c;
	}

	public void setUseBuffer(boolean useBuffer)
	{
		this.useBuffer = useBuffer;
	}

	public void setViewRect(int x, int y, int w, int h)
	{
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
	}

	public void setSize(int w, int h)
	{
		width = w;
		height = h;
	}

	public void setScroll(int sx, int sy)
	{
		scrollX = sx;
		scrollY = sy;
	}

	public void refresh()
	{
	}

	public void flush()
	{
	}

	/**
	 * Draws the visible 16-pixel cells of layer 0 through the tileset's immediate path, row by
	 * row, in the same way Camera.paintLayers draws the upper layers.
	 */
	public void paint(Graphics g)
	{
		if (camera.layers == null || camera.layers.length == 0)
		{
			return;
		}
		TileLayer layer = camera.layers[0];
		int tileWidth = layer.getTileWidth();
		int tileHeight = layer.getTileHeight();

		int startCol = Math.max(0, scrollX / 16);
		int startRow = Math.max(0, scrollY / 16);
		int endCol = Math.min(layer.getColumns() - 1, (scrollX + viewWidth) / 16);
		int endRow = Math.min(layer.getRows() - 1, (scrollY + viewHeight) / 16);

		int screenX = viewX + startCol * 16 - scrollX;
		int screenY = viewY + startRow * 16 - scrollY;

		for (int row = startRow; row <= endRow; row++)
		{
			int x = screenX;
			for (int col = startCol; col <= endCol; col++)
			{
				int cell = layer.getCell(col, row);
				int tsid = layer.getTilesetCode(cell);
				TileSet tset = (tsid == 0) ? null : camera.getTileset(tsid - 1);
				if (tset != null)
				{
					int frame = layer.getTileNumber(cell) - 1;
					FrameData tile = tset.getTile(frame);
					if (tile != null)
					{
						tile.update();
						tset.drawTile(g, x, screenY, frame, layer.getFlags(cell));
					}
				}
				x += tileWidth;
			}
			screenY += tileHeight;
		}
	}
}
