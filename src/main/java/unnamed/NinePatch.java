/*
 * Draws a resizable bordered box from one image, using four fixed corner cells, four edge cells
 * repeated along the sides, and an optional filled shadow inside the border. load reads the cell
 * rectangles and shadow colours from a MapProperties config. Each draw first runs layout, which
 * stores corner positions and whole-tile counts in instance fields. drawShadow, drawSides and
 * drawCorners then read those fields and submit cells to Painter at one depth. The layout fields
 * are overwritten on every draw, so they describe only the most recent call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 9宫格图片绘制图片（对话框图片）
 */
public class NinePatch {

    /* ---------- 公共属性 ---------- */
    public byte type = 0;

    /* ---------- 私有属性 ---------- */
    private short imageId;

    /* ---------- 边框样式 ---------- */
    // borderCells（四角）的索引常量
    public static byte CORNER_TOP_LEFT = 0;
    public static byte CORNER_BOTTOM_LEFT = 1;
    public static byte CORNER_TOP_RIGHT = 2;
    public static byte CORNER_BOTTOM_RIGHT = 3;

    // cellBounds（四边）的索引常量
    public static byte SIDE_LEFT = 0;
    public static byte SIDE_TOP = 1;
    public static byte SIDE_RIGHT = 2;
    public static byte SIDE_BOTTOM = 3;

    // 坐标/尺寸索引常量
    public static byte COL_X = 0;
    public static byte COL_Y = 1;
    public static byte COL_W = 2;
    public static byte COL_H = 3;
    public static byte COL_PAD = 4;

    /** 角单元格信息 [四角：左上,左下,右上,右下][x,y,w,h] */
    public short[][] borderCells;

    /** 边单元格信息 [四边：左,上,右,下][x,y,w,h,偏移] */
    public short[][] cellBounds;

    // 布局坐标变量
    private short leftX, topY;
    /**
     * These layout fields are written by layout() on each draw and read by drawSides and
     * drawCorners. For example, leftSideEnd is the y where the bottom-left corner starts, and so
     * also where the left strip must stop.
     */
    private short leftSideX, leftSideEnd;
    private short topSideEnd, topSideY;
    private short rightSideX, bottomSideY;

    // 各边平铺数量
    private short leftCount, topCount, bottomCount, rightCount;

    /* ---------- 阴影设置 ---------- */
    public byte grounded = 1;       // 阴影类型/地面模式
    public int[] shadowColors;

    /* ---------- 构造函数 ---------- */

    public NinePatch() {
    }

    // 复制构造函数
    public NinePatch(NinePatch source) {
        // Only the image id, cell data and shadow data come from source. The layout fields start
        // at zero but are recomputed by the next draw, so the copy draws like the source.
        imageId = source.imageId;
        borderCells = source.borderCells; // 共享数组引用
        cellBounds = source.cellBounds; // 共享数组引用
        grounded = source.grounded;
        // shadowColors is shared in the same way as the cell arrays, so editing a colour in one
        // instance changes it in both.
        shadowColors = source.shadowColors;
    }

    /* ---------- 资源加载 ---------- */

    /**
     * 从配置文件加载九宫格样式
     * @param path 配置文件路径
     */
    public void load(String path) {
        MapProperties config = Painter.openConfig(path);

        // 加载图片ID
        imageId = Painter.getImageId(config.get("Image", "a"));

        // On a -1 id the method returns before any array is created. borderCells, cellBounds and
        // shadowColors then keep their previous values, and every draw path reads them.
        if (imageId == -1) {
            return;
        }

        // 加载类型
        type = (byte) config.readInt("type", 0);

        // 加载角单元格信息 [4][4]
        borderCells = new short[4][4];
        for (int i = 0; i < borderCells.length; i++) {
            for (int j = 0; j < 4; j++) {
                // The key is "A" + corner + column, so A13 holds the bottom-left corner height and
                // A22 the top-right corner width. A missing key reads as 0.
                borderCells[i][j] = (short) config.readInt("A" + i + j, 0);
            }
        }

        // 加载边单元格信息 [4][5]
        cellBounds = new short[4][5];
        for (int i = 0; i < cellBounds.length; i++) {
            for (int j = 0; j < 5; j++) {
                // Same scheme with prefix B and five columns. B24 is the right side's inward
                // offset (COL_PAD), and B01 is the left cell's source y.
                cellBounds[i][j] = (short) config.readInt("B" + i + j, 0);
            }
        }

        // 加载阴影设置
        grounded = (byte) config.readInt("ISGROUND", 0);
        shadowColors = new int[4];
        for (int i = 0; i < shadowColors.length; i++) {
            // Colours are hex strings parsed with radix 16, so "404040" gives 0x404040.
            // Integer.parseInt throws NumberFormatException for non-hex text and for eight-digit
            // values above 7FFFFFFF.
            shadowColors[i] = Integer.parseInt(config.get("C" + i, "0"), 16);
        }
    }

    /* ---------- 渲染 ---------- */

    /**
     * 绘制阴影
     * @param x 左上角x
     * @param y 左上角y
     * @param width 宽度
     * @param height 高度
     * @param z 绘制深度
     */
    private void drawShadow(int x, int y, int width, int height, int z) {
        // 模式为0或10时不绘制
        if (grounded != 0 && grounded != 10) {
            // The shadow fills the area inside the edge cells, with each side inset by its cell
            // thickness plus its pad. Example: x=10, left w=8 pad=2, right w=8 pad=2, width=100
            // gives x 20 and width 80.
            Painter.drawGlow(
                    (byte) 1,
                    x + cellBounds[SIDE_LEFT][COL_PAD] + cellBounds[SIDE_LEFT][COL_W],
                    y + cellBounds[SIDE_TOP][COL_PAD] + cellBounds[SIDE_TOP][COL_H],
                    width - cellBounds[SIDE_LEFT][COL_W] - cellBounds[SIDE_LEFT][COL_PAD]
                            - cellBounds[SIDE_RIGHT][COL_W] - cellBounds[SIDE_RIGHT][COL_PAD],
                    height - cellBounds[SIDE_TOP][COL_H] - cellBounds[SIDE_TOP][COL_PAD]
                            - cellBounds[SIDE_BOTTOM][COL_H] - cellBounds[SIDE_BOTTOM][COL_PAD],
                    true,
                    Graphics.LEFT | Graphics.TOP,
                    shadowColors[grounded - 1],
                    z
            );
        }
    }

    /**
     * 绘制四个角
     * @param z 绘制深度
     */
    private void drawCorners(int z) {
        // 左上角
        Painter.drawCell(imageId, leftX, topY, borderCells[CORNER_TOP_LEFT],
                Graphics.LEFT | Graphics.TOP, 0, z);
        // 左下角
        Painter.drawCell(imageId, leftSideX, leftSideEnd, borderCells[CORNER_BOTTOM_LEFT],
                Graphics.LEFT | Graphics.TOP, 0, z);
        // 右上角
        Painter.drawCell(imageId, topSideEnd, topSideY, borderCells[CORNER_TOP_RIGHT],
                Graphics.LEFT | Graphics.TOP, 0, z);
        // 右下角
        Painter.drawCell(imageId, rightSideX, bottomSideY, borderCells[CORNER_BOTTOM_RIGHT],
                Graphics.LEFT | Graphics.TOP, 0, z);
    }

    /**
     * 绘制四边拉伸区域
     * @param x 左上角x
     * @param y 左上角y
     * @param width 宽度
     * @param height 高度
     * @param z 绘制深度
     */
    private void drawSides(int x, int y, int width, int height, int z) {
        int startX = x;  // 外边x
        int startY = y;  // 外边y
        // The left strip is shifted right by the left cell's pad and starts just below the
        // top-left corner.
        int tileX = x + cellBounds[SIDE_LEFT][COL_PAD];  // 左边平铺区域x
        int tileY = y + borderCells[CORNER_TOP_LEFT][COL_H];

        // 绘制左侧（主体）平铺 - 只使用整格数
        for (int i = 0; i < leftCount; i++) {
            Painter.drawCell(imageId, tileX, tileY, cellBounds[SIDE_LEFT],
                    Graphics.LEFT | Graphics.TOP, 0, z);
            // Each whole tile moves tileY down by one cell height, and the partial draw after the
            // loop covers the gap to leftSideEnd. Example: y=0, height 100, 16-pixel corners,
            // 20-pixel tiles: three tiles end at 76, so the remainder is 84 - 76 = 8 rows. With a
            // count of 0 the remainder draw covers the whole span.
            tileY += cellBounds[SIDE_LEFT][COL_H];
        }

        // 绘制左侧（余量）平铺
        Painter.draw(imageId, tileX, tileY,
                cellBounds[SIDE_LEFT][COL_X],
                cellBounds[SIDE_LEFT][COL_Y],
                cellBounds[SIDE_LEFT][COL_W],
                leftSideEnd - tileY, Graphics.LEFT | Graphics.TOP, 0, z);

        // 绘制上边平铺
        tileX = startX + borderCells[CORNER_TOP_LEFT][COL_W];
        // The top strip starts right of the top-left corner and is lowered by the top pad. Its
        // remainder width is topSideEnd - tileX, which reaches the top-right corner.
        tileY = y + cellBounds[SIDE_TOP][COL_PAD];

        for (int i = 0; i < topCount; i++) {
            Painter.drawCell(imageId, tileX, tileY, cellBounds[SIDE_TOP],
                    Graphics.LEFT | Graphics.TOP, 0, z);
            tileX += cellBounds[SIDE_TOP][COL_W];
        }

        // 绘制上边（余量）平铺
        Painter.draw(imageId, tileX, tileY,
                cellBounds[SIDE_TOP][COL_X],
                cellBounds[SIDE_TOP][COL_Y],
                topSideEnd - tileX,
                cellBounds[SIDE_TOP][COL_H], Graphics.LEFT | Graphics.TOP, 0, z);

        // 绘制下边平铺
        tileY = startY + height - cellBounds[SIDE_BOTTOM][COL_H] - cellBounds[SIDE_BOTTOM][COL_PAD];
        // The bottom strip is raised from the box bottom by its height plus pad and starts after
        // the bottom-left corner. Its remainder runs to rightSideX, the bottom-right corner's x,
        // rather than topSideEnd, because the two right corners can have different widths.
        tileX = startX + borderCells[CORNER_BOTTOM_LEFT][COL_W];

        for (int i = 0; i < bottomCount; i++) {
            Painter.drawCell(imageId, tileX, tileY, cellBounds[SIDE_BOTTOM],
                    Graphics.LEFT | Graphics.TOP, 0, z);
            tileX += cellBounds[SIDE_BOTTOM][COL_W];
        }

        // 绘制下边（余量）平铺
        Painter.draw(imageId, tileX, tileY,
                cellBounds[SIDE_BOTTOM][COL_X],
                cellBounds[SIDE_BOTTOM][COL_Y],
                rightSideX - tileX,
                cellBounds[SIDE_BOTTOM][COL_H], Graphics.LEFT | Graphics.TOP, 0, z);

        // 绘制右边平铺
        tileX = startX + width - cellBounds[SIDE_RIGHT][COL_W] - cellBounds[SIDE_RIGHT][COL_PAD];
        // The right strip is pulled in from the right edge by its width plus pad. It starts below
        // the top-right corner, and its remainder ends at bottomSideY, the top of the bottom-right
        // corner.
        tileY = y + borderCells[CORNER_TOP_RIGHT][COL_H];

        for (int i = 0; i < rightCount; i++) {
            Painter.drawCell(imageId, tileX, tileY, cellBounds[SIDE_RIGHT],
                    Graphics.LEFT | Graphics.TOP, 0, z);
            tileY += cellBounds[SIDE_RIGHT][COL_H];
        }

        // 绘制右边（余量）平铺
        Painter.draw(imageId, tileX, tileY,
                cellBounds[SIDE_RIGHT][COL_X],
                cellBounds[SIDE_RIGHT][COL_Y],
                cellBounds[SIDE_RIGHT][COL_W],
                bottomSideY - tileY, Graphics.LEFT | Graphics.TOP, 0, z);
    }

    /**
     * 计算各角位置和平铺数量
     * @param x 左上角x
     * @param y 左上角y
     * @param width 宽度
     * @param height 高度
     */
    private void layout(int x, int y, int width, int height) {
        // 计算各角位置
        leftX = (short) x;
        topY = (short) y;
        leftSideX = (short) x;
        // Corners are anchored to the box edges, e.g. bottom-left at (x, y+height-BL.h). A 120x80
        // box at (0,0) with 16x16 corners puts the bottom-right corner at (104, 64). Values
        // outside the short range wrap on the casts.
        leftSideEnd = (short) (y + height - borderCells[CORNER_BOTTOM_LEFT][COL_H]);
        topSideEnd = (short) (x + width - borderCells[CORNER_TOP_RIGHT][COL_W]);
        topSideY = (short) y;
        rightSideX = (short) (x + width - borderCells[CORNER_BOTTOM_RIGHT][COL_W]);
        bottomSideY = (short) (y + height - borderCells[CORNER_BOTTOM_RIGHT][COL_H]);

        // 计算各边平铺数量
        // 左侧平铺数量
        if (cellBounds[SIDE_LEFT][COL_H] == 0) {
            leftCount = 0;
        } else {
            // Integer division keeps only whole tiles. For example, height 100 minus corners 16
            // and 16 leaves 68, and over 20-pixel cells that gives 3 tiles with 8 pixels left
            // over.
            leftCount = (short) ((height - borderCells[CORNER_TOP_LEFT][COL_H] - borderCells[CORNER_BOTTOM_LEFT][COL_H])
                    / cellBounds[SIDE_LEFT][COL_H]);
        }

        // 上侧平铺数量
        if (cellBounds[SIDE_TOP][COL_W] == 0) {
            topCount = 0;
        } else {
            // The same rule applies horizontally: width 150 minus 12-pixel corners on each side
            // leaves 126, which over 40-pixel cells gives 3 tiles and 6 spare pixels.
            topCount = (short) ((width - borderCells[CORNER_TOP_LEFT][COL_W] - borderCells[CORNER_TOP_RIGHT][COL_W])
                    / cellBounds[SIDE_TOP][COL_W]);
        }

        // 下侧平铺数量
        if (cellBounds[SIDE_BOTTOM][COL_W] == 0) {
            bottomCount = 0;
        } else {
            bottomCount = (short) ((width - borderCells[CORNER_BOTTOM_LEFT][COL_W] - borderCells[CORNER_BOTTOM_RIGHT][COL_W])
                    / cellBounds[SIDE_BOTTOM][COL_W]);
        }

        // 右侧平铺数量
        if (cellBounds[SIDE_RIGHT][COL_H] == 0) {
            rightCount = 0;
        } else {
            // The right strip runs from below the top-right corner to above the bottom-right one.
            rightCount = (short) ((height - borderCells[CORNER_TOP_RIGHT][COL_H] - borderCells[CORNER_BOTTOM_RIGHT][COL_H])
                    / cellBounds[SIDE_RIGHT][COL_H]);
        }
    }

    /**
     * 绘制九宫格区域
     * @param x 左上角x
     * @param y 左上角y
     * @param width 宽度
     * @param height 高度
     */
    public void draw(int x, int y, int width, int height) {
        // 2000 is the draw depth (z) used for a default draw.
        drawAt(x, y, width, height, 2000);
    }

    /**
     * 绘制九宫格区域（指定深度）
     * @param x 左上角x
     * @param y 左上角y
     * @param width 宽度
     * @param height 高度
     * @param z 绘制深度
     */
    public void drawAt(int x, int y, int width, int height, int z) {
        // layout must come first because drawSides and drawCorners only read the positions and
        // counts it stores. Shadow, sides and corners are then submitted in that order at the same
        // z.
        layout(x, y, width, height);
        drawShadow(x, y, width, height, z);
        drawSides(x, y, width, height, z);
        drawCorners(z);
    }

    /**
     * 临时使用指定的地面模式绘制九宫格区域
     * @param x 左上角x
     * @param y 左上角y
     * @param width 宽度
     * @param height 高度
     * @param grounded 地面模式
     */
    public void drawUngrounded(int x, int y, int width, int height, int grounded) {
        // grounded is swapped for a single draw() call and then put back, so the stored mode is
        // unchanged afterwards and the draw uses draw()'s fixed depth.
        byte original = this.grounded;
        this.grounded = (byte) grounded;
        draw(x, y, width, height);
        this.grounded = original;
    }
}
