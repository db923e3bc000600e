/*
 * Loads a tile map in stages from a property file and draws the part of it under a scrolling view.
 * loadMap reads the property file and stores its directory in the static basePath. loadSection is
 * then called once per stage; stage 4 needs the tile counts from stage 0, and drawing needs the
 * tilesets and layers from stages 1 and 2. Stage 4 also sets up the static MapRenderer shared by
 * every Camera. Each frame, setScroll or scrollBy moves the view, and paintMap clips to it, lets
 * the renderer paint and draws the visible tiles of the layers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Camera
{
    /**
     * Directory part of the last file name given to loadMap, without its trailing slash. Layer and
     * object names from the property file are appended to it directly, with no separator added. It
     * is static, so all instances share it.
     */
    public static String basePath;
    public static String mapPath;
    /**
     * Screen position of the view's top-left corner, added to every tile's screen position in
     * paintMap.
     */
    private short viewportX;
    private short viewportY;
    /**
     * Map size in pixels, set in stage 4 as tile count times 16. As a short it wraps for 2048 or
     * more tiles, since 2048 * 16 = 32768.
     */
    public short pixelWidth;
    public short pixelHeight;
    public static boolean useBuffer = false;
    public static boolean scaled = false;
    /**
     * Map size in tiles from the SIZE property; paintMap clamps its tile range to these.
     */
    protected int tileCols;
    protected int tileRows;
    /**
     * Pixel offset of the view inside the map, kept in range by setScroll.
     */
    public int scrollX;
    public int scrollY;
    /**
     * View size in pixels from setViewSize, used for clipping and for the scroll limits.
     */
    protected int viewWidth;
    protected int viewHeight;
    protected TileSet[] tilesets;
    protected TileLayer[] layers;
    protected ResourceEntry[] objects;
    /**
     * Receives every object decoded in stage 3. If it is not set by then, the first object record
     * throws a NullPointerException.
     */
    Updatable eventListener;
    public static boolean debugLog = false;
    /**
     * Shared by all cameras; created on first use in stage 4 and cleared by dispose.
     */
    public static MapRenderer renderer;
    /**
     * Set by loadMap from the property load result. loadSection does nothing while it is false,
     * and an unknown stage number clears it.
     */
    boolean loaded;
    MapProperties mapProperties;
    int sectionIndex;
    /**
     * Its value modulo 3 chooses whether the renderer, the tile layers or both are drawn in a
     * frame; nothing in this class changes it.
     */
    public byte frameCounter;

    public Camera()
    {
        this.sectionIndex = 0;
        this.frameCounter = 0;
    }

    public void setEventListener(Updatable eventListener)
    {
        this.eventListener = eventListener;
    }

    public ResourceEntry[] getObjects()
    {
        return objects;
    }

    public int getLayerCount()
    {
        return layers.length;
    }

    /**
     * Needs pixelWidth and pixelHeight already set. The view is the map size capped at the screen
     * size, e.g. a 320x240 screen and a 200x400 pixel map give a 200x240 view.
     */
    public static void initRenderer(Camera c)
    {
        renderer = new MapRenderer(c);
        renderer.setUseBuffer(useBuffer);
        renderer.setViewRect(0, 0, Math.min(GamePanel.screenWidth, c.pixelWidth), Math.min(GamePanel.screenHeight, c.pixelHeight));
        renderer.setSize(GamePanel.screenWidth, GamePanel.screenHeight);
    }

    /**
     * Resets the view rectangle the same way initRenderer does, then flushes; the renderer must
     * already exist or this throws.
     */
    public static void endRender(Camera c)
    {
        renderer.setViewRect(0, 0, Math.min(GamePanel.screenWidth, c.pixelWidth), Math.min(GamePanel.screenHeight, c.pixelHeight));
        renderer.flush();
    }

    /**
     * Returns the property load result, which also decides whether later loadSection calls run.
     */
    public boolean loadMap(String filename)
    {
        mapPath = filename;
        sectionIndex = 0;
        
        int pos = filename.lastIndexOf('/');
        basePath = null;

        // No slash, or a slash only at index 0, gives an empty base path: "/a.map" yields "" and
        // "/maps/a.map" yields "/maps".
        if (pos < 1)
        {
            basePath = "";
        }
        else
        {
            basePath = filename.substring(0, pos);
        }

        mapProperties = new MapProperties();
        
        loaded = mapProperties.load(filename);

        return loaded;
    }

    /**
     * Runs one loading stage. Each stage reads one property, shows a message and returns false
     * when the data is missing or cannot be parsed, and returns true otherwise. Any number other
     * than 0 to 4 clears loaded but still returns true for that call.
     */
    public boolean loadSection(int section)
    {
        int col = 0;
        int row = 0;
        String tilesetOrder = null;
        String layerOrder = null;
        TileLayer[] layers = null;
        TileSet[] tilesets = null;
        String mapName = null;
        String objectsFile;
        ResourceEntry[] events;

        if (loaded)
        {
            switch (section)
            {
                case 0:
                    mapName = mapProperties.get("NAME", null);
                    if (mapName == null)
                    {
                        GamePanel.showMessage("找不到地图名称字段:" + mapPath);
                        return false;
                    }
                    tilesetOrder = mapProperties.get("SIZE", null);

                    if (tilesetOrder != null)
                    {
                        // SIZE holds "columns,rows". Values that are not numbers throw
                        // NumberFormatException, which is not caught here.
                        String[] mapSize = TextUtil.split(tilesetOrder, ',');

                        if (mapSize != null)
                        {
                            col = Integer.parseInt(mapSize[0]);

                            // With a single value such as "40" the map gets 40 columns and 0 rows.
                            if (mapSize.length > 1)
                            {
                                row = Integer.parseInt(mapSize[1]);
                            }

                            tileCols = col;
                            tileRows = row;
                        }
                        else
                        {
                            GamePanel.showMessage("解析地图大小字段出错:" + mapPath);
                            return false;
                        }

                    }
                    else
                    {
                        GamePanel.showMessage("找不到地图大小字段:" + mapPath);
                        return false;
                    }

                    break;

                case 1:
                    tilesetOrder = mapProperties.get("TILESET", null);//读取图块集顺序名。
                    if (tilesetOrder != null)
                    {
                        //拆分字段
                        String[] names = TextUtil.split(tilesetOrder, ',');

                        if (names != null)
                        {
                            tilesets = new TileSet[names.length];
                            for (int i = 0; i < names.length; i++)
                            {
                                // Tilesets are read from "/map" plus each listed name, not from
                                // basePath. The first one that fails ends the stage.
                                tilesets[i] = TileSet.load("/map" + names[i]);

                                if (tilesets[i] == null)
                                {
                                    GamePanel.showMessage("不能加载图块集:" + mapPath + "," + "/map" + names[i]);
                                    return false;
                                }
                            }
                            // The field is replaced only after every tileset has loaded, so a
                            // failed stage leaves the previous array in place.
                            this.tilesets = tilesets;
                        }
                        else
                        {
                            GamePanel.showMessage("解析图块集字段出错:" + mapPath);
                            return false;
                        }
                    }
                    else
                    {
                        GamePanel.showMessage("找不到图块集字段:" + mapPath);
                        return false;
                    }
                    break;

                case 2:
                    layerOrder = mapProperties.get("LAYER", null);//读取图层顺序名。

                    if (layerOrder != null)
                    {
                        //拆分字段
                        String[] names = TextUtil.split(layerOrder, ',');

                        if (names != null)
                        {
                            layers = new TileLayer[names.length];

                            for (int i = 0; i < names.length; i++)
                            {
                                // Layer names are appended to basePath. As with tilesets, the
                                // field changes only when all of them load.
                                layers[i] = TileLayer.load(Camera.basePath + names[i]);

                                if (layers[i] == null)
                                {
                                    GamePanel.showMessage("不能加载图层:" + mapPath + "," + Camera.basePath + names[i]);
                                    return false;
                                }
                            }
                            this.layers = layers;
                        }
                        else
                        {
                            GamePanel.showMessage("解析图层字段出错:" + mapPath);
                            return false;
                        }
                    }
                    else
                    {
                        GamePanel.showMessage("找不到图层字段:" + mapPath);
                        return false;
                    }
                    break;

                // Needs both an OBJECT binary file and an EVENT record file. If the object
                // resource is missing it is skipped without a message, and objects is still set to
                // the event records.
                case 3:
                    objectsFile = mapProperties.get("OBJECT", null);

                    if (objectsFile == null)
                    {
                        GamePanel.showMessage("找不到事件字段:" + mapPath);
                        return false;
                    }
                    
                    String eventsFile = mapProperties.get("EVENT", null);

                    if (eventsFile == null)
                    {
                        GamePanel.showMessage("找不到事件字段:" + mapPath);
                        return false;
                    }

                    events = ResourceEntry.loadRecords(Camera.basePath + eventsFile);
                    InputStream objectStream = "".getClass().getResourceAsStream(Camera.basePath + objectsFile);

                    if (objectStream != null)
                    {
                        try
                        {
                            // The file must start with a fixed header int and a version byte of 1;
                            // otherwise the stage returns false without a message.
                            int header = TextUtil.readInt(objectStream, 0);

                            if (header == 0x424f424a)
                            {
                                int version = TextUtil.readByte(objectStream);

                                if (version == 0x01)
                                {
                                    // Each record holds kind and direction bytes, x and y
                                    // numbers, a tag string and four more bytes. All of them are
                                    // read to stay aligned with the stream, but only kind,
                                    // direction, position, tag and the last byte reach the listener.
                                    int count = TextUtil.readNumber(objectStream, 1);

                                    for (int i = 0; i < count; i++)
                                    {
                                        int kind = TextUtil.readByte(objectStream);
                                        int direction = TextUtil.readByte(objectStream);
                                        int px = TextUtil.readNumber(objectStream, 1);
                                        int py = TextUtil.readNumber(objectStream, 1);
                                        String tag = TextUtil.readString(objectStream, 0);
                                        int ai_reset = TextUtil.readByte(objectStream);
                                        int ai_chase = TextUtil.readByte(objectStream);
                                        int ai_evasion = TextUtil.readByte(objectStream);
                                        int extra = TextUtil.readByte(objectStream);

                                        // A false return from the listener ends the stage; the
                                        // finally block still closes the stream.
                                        if (!eventListener.handleObject(kind, direction, px, py, tag, extra))
                                        {
                                            return false;
                                        }
                                    }
                                }
                                else
                                {
                                    return false;
                                }

                            }
                            else
                            {
                                return false;
                            }

                        }
                        catch (IOException e)
                        {
                            GamePanel.showMessage("对象加载出错:" + mapPath + "," + Camera.basePath + objectsFile);
                        }
                        finally
                        {
                            try
                            {
                                objectStream.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }

                    objects = events;
                    break;

                case 4:
                    // Tiles are 16 pixels, so 40x30 tiles give a 640x480 pixel map.
                    pixelWidth = (short)(tileCols * 16);
                    pixelHeight = (short)(tileRows * 16);

                    if (renderer == null)
                    {
                        initRenderer(this);
                    }

                    endRender(this);
                    break;
                default:
                    loaded = false;
                    break;
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public void update()
    {
    }

    /**
     * Turns the scroll position into an inclusive tile range, clamps it to the map and finds where
     * the first visible tile lands on screen. Example: scrollX 40 and viewWidth 176 give columns 2
     * to 13, and column 2 starts at viewportX - 8, since 2 * 16 - 40 = -8.
     */
    public void paintMap(Graphics g)
    {
        
        int startTileX = scrollX / 16;
        int startTileY = scrollY / 16;
        int endTileX = (scrollX + viewWidth) / 16;
        int endTileY = (scrollY + viewHeight) / 16;
        
        // Clamping keeps getCell in range; with 0 rows the row bounds become -1 and getCell
        // throws.
        startTileX = Math.max(0, startTileX);
        startTileX = Math.min(tileCols - 1, startTileX);
        endTileX = Math.max(0, endTileX);
        endTileX = Math.min(tileCols - 1, endTileX);
        startTileY = Math.max(0, startTileY);
        startTileY = Math.min(tileRows - 1, startTileY);
        endTileY = Math.max(0, endTileY);
        endTileY = Math.min(tileRows - 1, endTileY);

        int startX = viewportX + startTileX * 16 - scrollX;
        int startY = viewportY + startTileY * 16 - scrollY;

        // clipRect narrows the current clip rather than replacing it, and it stays in effect on g
        // after this returns.
        g.clipRect(viewportX, viewportY, viewWidth, viewHeight);

        if (renderer != null)
        {
            // The renderer is switched to unbuffered mode every frame, whatever useBuffer was when
            // it was created.
            renderer.setUseBuffer(false);
            renderer.setScroll(getScrollX(), getScrollY());
            renderer.refresh();

            // frameCounter % 3 splits the work: 0 draws the renderer and the tiles, 1 only the
            // tiles, 2 only the renderer.
            if ((frameCounter % 3 == 0) || (frameCounter % 3 == 2))
            {
                renderer.paint(g);
            }
        }
        
        paintLayers(g, startX, startY, startTileX, startTileY, endTileX, endTileY);
        
    }

    /**
     * Draws the layers from index 1 up over the given inclusive tile range, row by row, stepping
     * the screen position by each layer's own tile size. Cells that are empty or name a missing
     * tileset draw nothing but still advance the position.
     */
    public void paintLayers(Graphics g, int startScreenColX, int startScreenRowY, int startTileColX, int startTileRowY, int endTileColX, int endTileRowY)
    {
        FrameData tile;

        int frame;

        int tsid;
        int cell;
        int screenColX = startScreenColX;
        int screenRowY = startScreenRowY;
        TileSet tset;
        TileLayer layer;

        if (layers == null)
        {
            return;
        }

        int i;
        for (i = 1; i < layers.length; i++)
        {
            layer = getLayer(i);

            int tileWidth = layer.getTileWidth();
            int tileHeight = layer.getTileHeight();
            frame = 0;

            screenColX = startScreenColX;
            screenRowY = startScreenRowY;

            for (int row = startTileRowY; row <= endTileRowY; row++)
            {
                for (int col = startTileColX; col <= endTileColX; col++)
                {
                    cell = layer.getCell(col, row);
                    tsid = layer.getTilesetCode(cell);

                    // Code 0 means empty. Other codes are 1-based tileset numbers, so code 3 uses
                    // tilesets[2].
                    if (tsid == 0)
                    {
                        screenColX += tileWidth;
                        continue;
                    }

                    tset = getTileset(--tsid);

                    if (tset == null)
                    {
                        screenColX += tileWidth;
                        continue;
                    }

                    // Tile numbers are also 1-based: number 1 is frame 0.
                    frame = layer.getTileNumber(cell) - 1;
                    int flags = layer.getFlags(cell);

                    //图块绘制忽略超出帧范围的值
                    tile = tset.getTile(frame);

                    if (tile != null)
                    {
                        // The animation advances on every call, even in frames where the tile is
                        // not drawn.
                        tile.update();
                        
                        if (frameCounter % 3 == 0 || frameCounter % 3 == 1)
                        {
                            tset.drawTile(null, screenColX, screenRowY, frame, flags);
                        }
                    }

                    screenColX += tileWidth;
                }

                // Steps to the next row and rewinds the column to the row's starting offset.
                screenRowY += tileHeight;
                screenColX = startScreenColX;
            }
        }
    }

    
    public int getTileCols()
    {
        return tileCols;
    }
    
    public int getTileRows()
    {
        return tileRows;
    }
    
    /**
     * An index out of range ends in an IndexOutOfBoundsException, from this check or from the
     * array access.
     */
    public TileLayer getLayer(int no)
    {
        if ((no >= 0) && (no <= layers.length))
        {
            return layers[no];
        }
        else
        {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Returns null when no tilesets are loaded or the index is past the end. A negative index
     * still throws from the array access.
     */
    public TileSet getTileset(int index)
    {
        if (tilesets == null)
        {
            return null;
        }

        if (index > tilesets.length - 1)
        {
            return null;
        }

        return tilesets[index];
    }

    /**
     * Turns the cell's packed codes into 0-based tileset and tile indexes. An empty cell gives
     * index -1, and that or a missing tileset returns null.
     */
    public FrameData getTile(int layer, int tileColX, int tileRowY)
    {
        if ((layer >= 0) && (layer <= layers.length))
        {
            TileLayer lyr = layers[layer];

            int tsidx = lyr.getTilesetIndex(tileColX, tileRowY);

            if (tsidx >= 0)
            {
                TileSet tset = getTileset(tsidx);

                if (tset == null)
                {
                    return null;
                }

                int tidx = lyr.getTileIndex(tileColX, tileRowY);

                if (tidx >= 0)
                {
                    return tset.getTile(tidx);
                }
            }

            return null;
        }
        else
        {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Keeps each axis between 0 and map size minus view size, and uses 0 when the view is larger
     * than the map. Example: pixelWidth 640, viewWidth 176 and sx 500 give scrollX 464.
     */
    public void setScroll(int sx, int sy)
    {
        if (sx < 0)
        {
            scrollX = 0;
        }
        else if (sx + viewWidth > pixelWidth)
        {
            scrollX = pixelWidth - viewWidth;
            if (scrollX < 0)
            {
                scrollX = 0;
            }
        }
        else
        {
            scrollX = sx;
        }

        if (sy < 0)
        {
            scrollY = 0;
        }
        else if (sy + viewHeight > pixelHeight)
        {
            scrollY = pixelHeight - viewHeight;

            if (scrollY < 0)
            {
                scrollY = 0;
            }
        }
        else
        {
            scrollY = sy;
        }
    }

    /**
     * Negative sizes become 0; sizes larger than the map are kept as given.
     */
    public void setViewSize(int width, int height)
    {
        if (width < 0)
        {
            viewWidth = 0;
        }
        else if (width > pixelWidth)
        {
            viewWidth = width;
        }
        else
        {
            viewWidth = width;
        }

        if (height < 0)
        {
            viewHeight = 0;
        }
        else if (height > pixelHeight)
        {
            viewHeight = height;
        }
        else
        {
            viewHeight = height;
        }
    }

    /**
     * Goes through setScroll, so a relative move gets the same clamping.
     */
    public void scrollBy(int tx, int ty)
    {
        setScroll(scrollX + tx, scrollY + ty);
    }

    public int getScrollX()
    {
        return scrollX;
    }

    public int getScrollY()
    {
        return scrollY;
    }

    /**
     * Adds offset to every tileset's image id and reloads that image. When debugLog is set it
     * instead loads the image, prints it and draws every frame that uses it. Each call shifts the
     * ids again.
     */
    public void offsetTilesets(int offset)
    {
        if (tilesets == null)
        {
            return;
        }

        int len = tilesets.length;

        for (int i = 0; i < len; i++)
        {
            tilesets[i].imageId = tilesets[i].imageId + offset;

            if (!debugLog)
            {
                Painter.loadSprite(tilesets[i].imageId);
            }
            else
            {
                Painter.loadImage(tilesets[i].imageId, 16);
                System.out.println("++++++    " + Painter.describeImage(tilesets[i].imageId));

                paintTileFrames(tilesets[i].imageId);
            }
        }
    }

    /**
     * Clearing the static renderer means the next stage 4 on any camera creates a new one. Every
     * tileset is released before the arrays are dropped.
     */
    public void dispose()
    {
        renderer = null;

        if (tilesets != null)
        {
            int len = tilesets.length;

            for (int i = 0; i < len; i++)
            {
                tilesets[i].release();
            }
        }

        tilesets = null;
        layers = null;
        objects = null;
    }

    /**
     * Visits every cell of every layer, layer 0 included. Cells with a valid tileset, an existing
     * frame and nonzero flags draw that frame's drawOrder entry from the given image with those
     * flags.
     */
    public void paintTileFrames(int imageId)
    {
        TileLayer layer;

        for (int i = 0; i < layers.length; i++)
        {
            layer = layers[i];

            for (int x = 0; x < layer.columns; x++)
            {
                for (int y = 0; y < layer.rows; y++)
                {
                    int cell = layer.getCell(x, y);
                    int tsid = layer.getTilesetCode(cell);

                    if (tsid == 0)
                    {
                        continue;
                    }

                    TileSet tset = getTileset(tsid - 1);

                    if (tset == null)
                    {
                        continue;
                    }

                    int frame = layer.getTileNumber(cell) - 1;
                    int flags = layer.getFlags(cell);

                    //图块绘制忽略超出帧范围的值
                    if (tset.getTile(frame) != null)
                    {
                        // Cells with flags 0 are left out, and the frame must also fall inside
                        // drawOrder.
                        if (flags != 0 && frame <= tset.drawOrder.length - 1 && frame >= 0)
                        {
                            Painter.drawFrame(imageId, tset.drawOrder[frame], flags, false);
                        }
                    }
                }
            }
        }
    }
}
