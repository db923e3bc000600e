/*
 * Loads a tile sheet resource and draws single tiles from a grid image. load checks a header,
 * reads tile size and grid dimensions, then builds one FrameData per tile. drawTile maps a tile
 * index through drawOrder to a grid cell and picks one of four Painter calls, depending on whether
 * a Graphics is given and whether Camera.scaled is set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TileSet {

    public int imageId;
    int tileWidth;
    int tileHeight;
    int columns;
    int rows;
    FrameData[] tiles;
    /**
     * Maps a requested tile index to the grid cell drawn. Its length equals tiles.length, and
     * resetOrder sets it to the identity.
     */
    int[] drawOrder;


    public TileSet(int imageId, int tileWidth, int tileHeight, int columns, int rows, FrameData[] tiles) {
        this.imageId = imageId;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.columns = columns;
        this.rows = rows;
        this.tiles = tiles;
        drawOrder = new int[tiles.length];
        this.resetOrder();
    }

    public static TileSet load(String path) {
        TileSet tileSet = null;
        // The resource and the image are found by the same path. A missing resource returns null
        // before the image is requested.
        InputStream is = "".getClass().getResourceAsStream(path);
        if (is == null) {
            return null;
        }

        try {
            short imageId = Painter.getImageId(path);
            if (imageId == -1) {
                System.out.println("获取图片错误     " + path);
                return null;
            }
            // The header is a fixed int followed by version byte 1, and a mismatch returns null.
            // The finally block still closes the stream on these early returns.
            if (TextUtil.readInt(is, 0) != 1112753492) {
                return null;
            } else if (TextUtil.readByte(is) != 1) {
                return null;
            }

            int tileWidth = TextUtil.readNumber(is, 1);
            int tileHeight = TextUtil.readNumber(is, 1);
            int columns = TextUtil.readNumber(is, 1);
            int rows = TextUtil.readNumber(is, 1);

            int tileCount = TextUtil.readInt(is, 1);
            FrameData[] tiles = new FrameData[tileCount];
            for (int i = 0; i < tileCount; i++) {
                // Each tile record is five single bytes, then a frame-count byte and that many
                // ints. A count of 0 leaves frames null.
                int blocked = TextUtil.readByte(is);
                int rowOffset = TextUtil.readByte(is);
                int flags = TextUtil.readByte(is);
                int reserved = TextUtil.readByte(is);
                int delay = TextUtil.readByte(is);

                int frameCount = TextUtil.readByte(is);
                int[] frames = null;
                if (frameCount != 0) {
                    frames = new int[frameCount];
                    for (int j = 0; j < frameCount; j++) {
                        frames[j] = TextUtil.readInt(is, 1);
                    }
                }
                tiles[i] = new FrameData(blocked, rowOffset, flags, reserved, delay, frames);
            }
            tileSet = new TileSet(imageId, tileWidth, tileHeight, columns, rows, tiles);

        } catch (IOException e) {
            // A read error is printed and tileSet stays null, so callers see null just as for a
            // bad header.
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tileSet;
    }

    public void resetOrder() {
        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i] = i;
        }
    }

    public final FrameData getTile(int idx) {
        if (tiles == null) {
            return null;
        }
        if ((idx < 0) || (idx >= tiles.length)) {
            return null;
        }
        return tiles[idx];
    }


    public final void drawTile(Graphics g, int x, int y, int idx, int transform) {
        int realIdx = idx;
        // Indices outside drawOrder draw nothing.
        if ((realIdx > drawOrder.length - 1) || (realIdx < 0)) {
            return;
        }
        realIdx = drawOrder[realIdx];
        // Grid position of the remapped cell. With columns 8 and 16x16 tiles, index 10 sits at
        // (32, 16).
        int ix = (realIdx % columns) * tileWidth;
        int iy = (realIdx / columns) * tileHeight;
        if (g != null) {
            // With a Graphics the tile is drawn directly. Scaled mode takes a per-tile image from
            // Painter, and unscaled mode cuts the region from the sheet.
            if (Camera.scaled) {
                Painter.drawImage(g, Painter.getTileImage(imageId, realIdx, transform, false), x, y, 0, 0, tileWidth, tileHeight, Graphics.LEFT | Graphics.TOP, transform, false);
            } else {
                Painter.drawRegion(g, imageId, x, y, ix, iy, tileWidth, tileHeight, Graphics.LEFT | Graphics.TOP, transform);
            }
        } else {
            // Without a Graphics the depth is y plus rowOffset tile heights, so y 64, rowOffset 1
            // and height 16 give 80.
            if (Camera.scaled) {
                Painter.drawPreloaded(imageId, x, y, realIdx, tileWidth, tileHeight, Graphics.LEFT | Graphics.TOP, transform, y + tiles[realIdx].rowOffset * tileHeight, false);
            } else {
                Painter.draw(imageId, x, y, ix, iy, tileWidth, tileHeight, Graphics.LEFT | Graphics.TOP, transform, y + tiles[realIdx].rowOffset * tileHeight);
            }
        }
    }


    public void release() {
        Painter.releaseImage(imageId);
    }
}
