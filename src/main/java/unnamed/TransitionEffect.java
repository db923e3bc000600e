/*
 * Draws a screen wipe made of a grid of 16-pixel cells whose shapes grow or shrink one step per
 * paint. init sizes the grid to the screen and fills every cell as fully covered or empty. paint
 * changes and draws the cells, and step counts frames and sets the static finished flag once the
 * last column has fully changed. Column x starts changing only after frame passes x, so the wipe
 * sweeps one column per frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TransitionEffect
{
    /**
     * Shape value for each cell, indexed [column][row]. 0 draws nothing, 1 to 13 draw shapes of
     * growing size, and values above 13 fill the whole cell.
     */
    private byte[][] cells;
    private byte cellSize;
    private byte cellHeight;
    private short columns;
    private short rows;
    public static boolean finished = true;
    public static boolean started = false;
    public int timeout = 8000;
    public boolean fadeIn;
    boolean fromLeft;
    int frame;
    int shapeCount;

    /**
     * Even types start covered and shrink; odd types start empty and grow. Types 0 and 1 sweep
     * from the left, others from the right. The grid has two extra columns and one extra row, e.g.
     * a 240-pixel-wide screen gives 17 columns.
     */
    public void init(int type, int timeout)
    {
        this.fadeIn = (type % 2 == 0);
        this.fromLeft = type < 2;
        this.cellSize = 16;
        this.cellHeight = 16;
        finished = false;
        started = false;
        columns = (short)(GamePanel.screenWidth / cellSize + 2);
        rows = (short)(GamePanel.screenHeight / cellSize + 1);

        cells = new byte[columns][rows];

        for (int x = 0; x < cells.length; ++x)
        {
            for (int y = 0; y < cells[x].length; ++y)
            {
                if (fadeIn)
                {
                    cells[x][y] = cellSize;
                }
                else
                {
                    cells[x][y] = 0;
                }
            }
        }

        this.frame = 0;
        this.timeout = timeout;
    }

    /**
     * Centres a shape of the chosen size in the cell, e.g. size 6 is offset by 5 pixels, and
     * counts each fill call in shapeCount. Values of 0 or below match no case and draw nothing.
     */
    public void drawShape(Graphics g, int x, int y, int shape)
    {
        int size = 0;

        switch (shape)
        {
            case 11:
            case 12:
            case 13:
                size = 13;
                x += (cellSize - size) / 2;
                y += (cellHeight - size) / 2;

                g.fillArc(x, y, size, size, 0, 360);

                shapeCount++;
                break;

            case 9:
            case 10:
                size = 10;
                x += (cellSize - size) / 2;
                y += (cellHeight - size) / 2;

                g.fillRect(x + 3, y, 3, 9);
                g.fillRect(x, y + 3, 9, 3);
                g.fillRect(x + 1, y + 1, 7, 7);

                shapeCount++;
                shapeCount++;
                shapeCount++;
                break;

            case 7:
            case 8:
                size = 8;
                x += (cellSize - size) / 2;
                y += (cellHeight - size) / 2;

                g.fillRect(x + 3, y, 2, 8);
                g.fillRect(x, y + 3, 8, 2);
                g.fillRect(x + 1, y + 1, 6, 6);

                shapeCount++;
                shapeCount++;
                shapeCount++;
                break;

            case 5:
            case 6:
                size = 6;
                x += (cellSize - size) / 2;
                y += (cellHeight - size) / 2;

                g.fillRect(x + 2, y, 2, 6);
                g.fillRect(x, y + 2, 6, 2);
                g.fillRect(x + 1, y + 1, 4, 4);

                shapeCount++;
                shapeCount++;
                shapeCount++;
                break;

            case 3:
            case 4:
                size = 4;
                x += (cellSize - size) / 2;
                y += (cellHeight - size) / 2;

                g.fillRect(x + 1, y, 2, 4);
                g.fillRect(x, y + 1, 4, 2);

                shapeCount++;
                shapeCount++;
                break;

            case 1:
            case 2:
                size = 2;
                x += (cellSize - size) / 2;
                y += (cellHeight - size) / 2;

                g.fillRect(x, y, 2, 2);

                shapeCount++;
                break;
        }

        // Values above 13 match no case and fill the whole 16-pixel cell without centring.
        if (shape > 13)
        {
            g.fillRect(x, y, 16, 16);
            shapeCount++;
        }
    }

    /**
     * Only the top cell of the last column is checked, since that column starts changing last.
     */
    public void step()
    {
        if (!finished)
        {
            ++frame;

            if (fadeIn)
            {
                if (cells[columns - 1][0] <= 0)
                {
                    finished = true;
                }
            }
            else
            {
                if (cells[columns - 1][0] >= cellSize)
                {
                    finished = true;
                }
            }
        }
    }

    /**
     * Cell values change as they are drawn, so each call is one animation step, apart from the
     * frame count kept by step.
     */
    public void paint(Graphics g)
    {
        int sx, sy;
        shapeCount = 0;
        g.setColor(0x00000000);

        for (int x = 0; x < cells.length; ++x)
        {
            for (int y = 0; y < cells[x].length; ++y)
            {
                // Right-to-left sweeps mirror the column position from the right edge plus one
                // cell.
                sx = fromLeft?cellSize * x:GamePanel.screenWidth + 16 - cellSize * x;
                sy = cellHeight * y;

                if (frame > x)
                {
                    if (fadeIn)
                    {
                        --cells[x][y];

                        if (cells[x][y] == 0)
                        {
                            continue;
                        }
                    }
                    else if (cells[x][y] <= cellSize)
                    {
                        ++cells[x][y];
                    }

                    // Each cell is drawn twice, half a cell up and one and a half cells left,
                    // which makes an offset, overlapping pattern.
                    drawShape(g, sx, sy - (cellSize / 2), cells[x][y]);
                    drawShape(g, sx - (cellSize + cellSize / 2), sy, cells[x][y]);
                }
                else if (fadeIn)
                {
                    drawShape(g, sx, sy - cellSize / 2, cellSize);
                    drawShape(g, sx - (cellSize + cellSize / 2), sy, cellSize);
                }
            }
        }
    }
}
