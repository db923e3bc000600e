package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text layout and bitmap-font text, stream readers, random numbers, integer math and geometry,
 * .db tables, the /config.ini switches and the script-stopping helpers.
 */
public class TextUtil
{
	/* ---------- /config.ini switches ---------- */
	/** "isSay": say shows text. */
	public static boolean sayEnabled = true;
	/** "isDead": hits hurt the player. */
	public static boolean deadEnabled = true;
	/** "isMinus": skills cost MP. */
	public static boolean minusEnabled = true;
	/** Set once /config.ini has been read. */
	public static boolean ready;

	/** Bitmap font number -> image id. */
	public static int[] glyphIds = new int[6];
	/** Characters of a bitmap font image, one cell each, left to right. */
	static final String GLYPHS = "0123456789+-/%";

	static Random random = new Random();
	/** Loaded .db tables per path. */
	static Hashtable tables = new Hashtable();

	/* ---------- stream readers: endian 0 big-endian, any other value little-endian ---------- */

	/**
	 * One unsigned byte.
	 */
	public static int readByte(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
		{
			throw new EOFException();
		}
		return b;
	}

	/**
	 * Unsigned 16-bit number.
	 */
	public static int readNumber(InputStream in, int endian) throws IOException
	{
		int b0 = in.read();
		int b1 = in.read();
		if ((b0 | b1) < 0)
		{
			throw new EOFException();
		}
		if (endian == 0)
		{
			return (b0 << 8) | b1;
		}
		return b0 | (b1 << 8);
	}

	public static int readInt(InputStream in, int endian) throws IOException
	{
		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		int b3 = in.read();
		if ((b0 | b1 | b2 | b3) < 0)
		{
			throw new EOFException();
		}
		if (endian == 0)
		{
			return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
		}
		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}

	/**
	 * A 16-bit length in bytes, then length / 2 UTF-16 code units, all in endian order.
	 */
	public static String readString(InputStream in, int endian) throws IOException
	{
		char[] chars = new char[readNumber(in, endian) / 2];
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char) readNumber(in, endian);
		}
		return new String(chars);
	}

	/* ---------- random numbers ---------- */

	/**
	 * 0 to n - 1; 0 when n is not positive.
	 */
	public static int randomInt(int n)
	{
		if (n <= 0)
		{
			return 0;
		}
		return random.nextInt(n);
	}

	/**
	 * min to max, both included.
	 */
	public static int randomRange(int min, int max)
	{
		return min + randomInt(max - min + 1);
	}

	/* ---------- math and geometry ---------- */

	/**
	 * Angle in thousandths of a full turn; result scaled by 1000. sin(250) = 1000.
	 */
	public static int sin(int angle)
	{
		return (int) Math.floor(Math.sin(angle * 2 * Math.PI / 1000) * 1000 + 0.5);
	}

	public static int cos(int angle)
	{
		return (int) Math.floor(Math.cos(angle * 2 * Math.PI / 1000) * 1000 + 0.5);
	}

	/**
	 * The smallest k with k * k >= n; ceilSqrt(5) = 3.
	 */
	public static int ceilSqrt(int n)
	{
		int k = 0;
		while (k * k < n)
		{
			k++;
		}
		return k;
	}

	/**
	 * Strict overlap: rectangles that only touch do not intersect.
	 */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * Hit box boxA of a against hit box boxB of b, each offset by its sprite's position. A missing
	 * or empty box never overlaps.
	 */
	public static boolean spritesOverlap(Sprite a, Sprite b, int boxA, int boxB)
	{
		short[] ha = a.getHitboxAt(boxA);
		short[] hb = b.getHitboxAt(boxB);
		if (ha == null || hb == null || ha[2] == 0 || ha[3] == 0 || hb[2] == 0 || hb[3] == 0)
		{
			return false;
		}
		return intersects(a.getX() + ha[0], a.getY() + ha[1], ha[2], ha[3],
				b.getX() + hb[0], b.getY() + hb[1], hb[2], hb[3]);
	}

	/* ---------- strings ---------- */

	/**
	 * Splits at every c, keeping empty fields: "a,,b" gives {"a", "", "b"}. Null for null.
	 */
	public static String[] split(String s, char c)
	{
		if (s == null)
		{
			return null;
		}
		Vector parts = new Vector();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(c, start)) >= 0)
		{
			parts.addElement(s.substring(start, pos));
			start = pos + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static void log(Object o)
	{
		System.out.println(o);
	}

	/**
	 * Breaks text into lines no wider than firstWidth (first line) and width (later lines),
	 * appended to lines. "/n" and "/m" are line breaks.
	 */
	public static void wrapText(String text, Font font, int firstWidth, int width, Vector lines)
	{
		if (text == null)
		{
			return;
		}
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		int limit = firstWidth;
		int n = text.length();
		for (int i = 0; i < n; i++)
		{
			char c = text.charAt(i);
			if (c == '/' && i + 1 < n && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'm'))
			{
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				limit = width;
				i++;
				continue;
			}
			int w = font.charWidth(c);
			if (lineWidth + w > limit && line.length() > 0)
			{
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				limit = width;
			}
			line.append(c);
			lineWidth += w;
		}
		if (line.length() > 0)
		{
			lines.addElement(line.toString());
		}
	}

	/**
	 * wrapText in GamePanel.font, every line at most width wide.
	 */
	public static void wrapText(String text, int width, Vector lines)
	{
		wrapText(text, GamePanel.font, width, width, lines);
	}

	/**
	 * Widest of the strings in GamePanel.font.
	 */
	public static int maxWidth(String[] items)
	{
		int max = 0;
		for (int i = 0; i < items.length; i++)
		{
			max = Math.max(max, GamePanel.font.stringWidth(items[i]));
		}
		return max;
	}

	/**
	 * Text wrapped to width, one line every fontHeight + 1 pixels down from y, each line queued
	 * with the anchor at z 2000.
	 */
	public static void drawText(String text, int x, int y, int width, int anchor, int color)
	{
		Vector lines = new Vector();
		wrapText(text, width, lines);
		for (int i = 0; i < lines.size(); i++)
		{
			Painter.drawText((String) lines.elementAt(i), x, y + i * (GamePanel.fontHeight + 1), anchor, color, 2000);
		}
	}

	/**
	 * Text wrapped to w, as many lines as fit in h. The anchor places the block: its vertical part
	 * (TOP, VCENTER, BOTTOM) at y, its horizontal part for each line at x. Queued at z 2000.
	 */
	public static void drawWrapped(String text, int x, int y, int w, int h, int anchor, int color)
	{
		Vector lines = new Vector();
		wrapText(text, w, lines);
		int lineHeight = GamePanel.fontHeight + 1;
		int count = Math.min(lines.size(), h / lineHeight);
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0)
		{
			top = y - count * lineHeight / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			top = y - count * lineHeight;
		}
		int lineAnchor = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
		if ((lineAnchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
		{
			lineAnchor |= Graphics.LEFT;
		}
		for (int i = 0; i < count; i++)
		{
			Painter.drawText((String) lines.elementAt(i), x, top + i * lineHeight, lineAnchor, color, 2000);
		}
	}

	/**
	 * Bitmap-font text with its top-left at (x, y); each character advances one cell.
	 */
	public static void drawText(int font, String text, int x, int y, int z)
	{
		int id = glyphIds[font];
		int cellWidth = Painter.imageWidth(id) / GLYPHS.length();
		int cellHeight = Painter.imageHeight(id);
		drawGlyphs(id, text, x, y, cellWidth, cellHeight, cellWidth, z);
	}

	/**
	 * Bitmap-font text centred on x, top at y; characters glyphW apart, each cell centred in a
	 * glyphW x glyphH box.
	 */
	public static void drawFloatingText(int font, String text, int x, int y, int glyphW, int glyphH, int z)
	{
		int id = glyphIds[font];
		int cellWidth = Painter.imageWidth(id) / GLYPHS.length();
		int cellHeight = Painter.imageHeight(id);
		int glyphCount = 0;
		for (int i = 0; i < text.length(); i++)
		{
			if (GLYPHS.indexOf(text.charAt(i)) >= 0)
			{
				glyphCount++;
			}
		}
		drawGlyphs(id, text, x - glyphCount * glyphW / 2 + (glyphW - cellWidth) / 2, y + (glyphH - cellHeight) / 2, cellWidth, cellHeight, glyphW, z);
	}

	/**
	 * Queues one cell of image id per known character, advance pixels apart; other characters
	 * are skipped.
	 */
	static void drawGlyphs(int id, String text, int x, int y, int cellWidth, int cellHeight, int advance, int z)
	{
		for (int i = 0; i < text.length(); i++)
		{
			int k = GLYPHS.indexOf(text.charAt(i));
			if (k < 0)
			{
				continue;
			}
			Painter.draw(id, x, y, k * cellWidth, 0, cellWidth, cellHeight, Graphics.LEFT | Graphics.TOP, 0, z);
			x += advance;
		}
	}

	/* ---------- .db tables ---------- */

	/**
	 * The table at path, cached; null when the file is missing or does not read.
	 */
	public static ResourceTable loadDatabase(String path)
	{
		ResourceTable t = (ResourceTable) tables.get(path);
		if (t != null)
		{
			return t;
		}
		try
		{
			t = ResourceTable.load(path);
		}
		catch (IOException e)
		{
			System.out.println("table " + path + ": " + e);
			return null;
		}
		if (t != null)
		{
			tables.put(path, t);
		}
		return t;
	}

	public static String[] findRecord(ResourceTable t, String key)
	{
		return t.getRowByKey(key);
	}

	/**
	 * Forgets the cached tables; tables already handed out stay usable.
	 */
	public static void clearCache()
	{
		tables.clear();
	}

	/* ---------- scripts ---------- */

	/**
	 * Stops every script.
	 */
	public static void reset()
	{
		SceneRegistry.get().stopAll(null);
	}

	/**
	 * Stops every script except keep.
	 */
	public static void loadInto(Panel keep)
	{
		SceneRegistry.get().stopAll(keep);
	}

	/**
	 * Stops p; the flag is not used.
	 */
	public static void release(Panel p, boolean flag)
	{
		p.stop();
	}
}
