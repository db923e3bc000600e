/*
 * Holds one map layer as a row-major grid of packed 16-bit cells and loads it from a binary
 * resource. Each cell packs a 4-bit tileset code in bits 12 to 15, 3 flag bits in bits 9 to 11 and
 * a 9-bit tile number in bits 0 to 8. A code or number of 0 means empty; other values are 1-based.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class TileLayer
{
    int tileWidth;
    int tileHeight;
    int columns;
    int rows;
    short[] cells;

    public TileLayer(int tileWidth, int tileHeight, int columns, int rows, short[] cells)
    {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        this.columns = columns;
        this.rows = rows;

        this.cells = cells;
    }

    /**
     * Returns null when the resource is missing, the header int or version byte 3 does not match,
     * or reading fails. Once the stream is opened it is closed in every case.
     */
    public static TileLayer load(String filename)
    {
        InputStream is = "".getClass().getResourceAsStream(filename);

        if (is == null)
        {
            return null;
        }

        try
        {
            int header = TextUtil.readInt(is, 0);

            if (header == 0x424c4159)
            {
                int version = TextUtil.readByte(is);

                if (version == 0x03)
                {
                    int tileWidth = TextUtil.readNumber(is, 1);
                    int tileHeight = TextUtil.readNumber(is, 1);

                    int columns = TextUtil.readNumber(is, 1);
                    int rows = TextUtil.readNumber(is, 1);

                    int cellCount = columns * rows;

                    short[] cells = new short[cellCount];

                    for (int i = 0; i < cellCount; i++)
                    {
                        cells[i] = (short)TextUtil.readNumber(is, 1);
                    }

                    return new TileLayer(tileWidth, tileHeight, columns, rows, cells);

                }

            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }


    public int getColumns()
    {
        return columns;
    }

    public int getRows()
    {
        return rows;
    }

    public int getTileWidth()
    {
        return tileWidth;
    }

    public int getTileHeight()
    {
        return tileHeight;
    }

    /**
     * Cells are stored row by row, so with 20 columns cell (3,2) is at index 43. Coordinates
     * outside the grid throw.
     */
    public int getCell(int col, int row)
    {
        if (col < 0 || col >= columns || row < 0 || row >= rows)
        {
            throw new IndexOutOfBoundsException();
        }

        return cells[row * columns + col];
    }

    /**
     * Example: cell 0x2205 gives tileset code 2, flags 1 and tile number 5.
     */
    public int getTilesetCode(int cell)
    {
        return ((cell) >> 12) & 0xF;
    }

    public int getTileNumber(int cell)
    {
        return ((cell) >> 0) & 0x1FF;
    }

    public int getFlags(int cell)
    {
        return ((cell) >> 9) & 7;
    }

    /**
     * Subtracts 1 to give a 0-based index, so an empty cell returns -1.
     */
    public int getTilesetIndex(int col, int row)
    {
        return getTilesetCode(getCell(col, row)) - 1;
    }

    public int getTileIndex(int col, int row)
    {
        return getTileNumber(getCell(col, row)) - 1;
    }
}
