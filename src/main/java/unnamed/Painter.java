package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images and image ids, sprites, the deferred draw queue and script loading.
 *
 * Image names are normalised (one leading '/' stripped, the extension of the last path segment
 * cut) and numbered through /images.ini: "count" fixed ids, "id=name" fixed names, "name=file"
 * aliases; any other name gets the next id from count up. The file of a name is "/" + file +
 * ".png". Images load on first use and are cached per file, so every id that maps to one file
 * shares one Image; a file's Image is dropped when the last id using it is released.
 *
 * A draw call with a trailing z is queued; paint(g) draws the queue in rising z (calls with equal
 * z in call order) and empties it.
 */
public class Painter
{
	/* ---------- image table ---------- */
	static boolean tableLoaded;
	/** Ids below count are fixed ids. */
	static int count;
	/** Fixed id -> normalised name; null where the table has no line. */
	static String[] fixedNames = new String[0];
	/** Name -> lowest fixed id with that name (Integer). */
	static Hashtable fixedIds = new Hashtable();
	/** Name -> file, both normalised. */
	static Hashtable aliases = new Hashtable();
	/** Name -> id (Integer) of names numbered at first use. */
	static Hashtable names = new Hashtable();
	/** Names numbered at first use; element i has id count + i. */
	static Vector extraNames = new Vector();
	/** The id most recently handed out by getImageId. */
	static int lastId = -1;
	/** Ids already logged as having no table line. */
	static Hashtable warned = new Hashtable();

	/* ---------- image cache ---------- */
	/** Loaded id (Integer) -> its file. */
	static Hashtable loaded = new Hashtable();
	/** File -> Image. */
	static Hashtable files = new Hashtable();
	/** File -> number of loaded ids using it (Integer). */
	static Hashtable users = new Hashtable();
	/** Files that failed to load, logged once. */
	static Hashtable missing = new Hashtable();

	/* ---------- pre-cut path ---------- */
	/** Id (Integer) -> part rectangles given by preloadParts. */
	static Hashtable partTables = new Hashtable();
	/** Id (Integer) -> tile size (Integer) given by loadImage(id, tileSize); 16 otherwise. */
	static Hashtable tileSizes = new Hashtable();
	/** Id (Integer) -> Hashtable of cut tiles ("index,transform" -> Image). */
	static Hashtable tileImages = new Hashtable();

	/** Parsed sprites per normalised path. */
	static Hashtable sprites = new Hashtable();

	/** Extra image ids preloaded on map entry. */
	public static int[] spriteIds = new int[0];
	/** Source of the fade pixels cached in fadePixels. */
	public static Image transitionImage;
	static int[] fadePixels;

	/* ---------- draw queue ---------- */
	static final byte IMAGE = 0;
	static final byte RECT = 1;
	static final byte LINE = 2;
	static final byte TEXT = 3;
	static final byte PANEL = 4;

	static Vector queue = new Vector();
	static final Object lock = new Object();

	/**
	 * One queued draw.
	 */
	static final class Cmd
	{
		byte kind;
		int z;
		int id;
		int x, y, w, h;
		int rx, ry;
		int anchor;
		int transform;
		int color;
		int arcW, arcH;
		boolean fill;
		String text;
		boolean clipped;
		int cx, cy, cw, ch;
		int[] colors;
	}

	/* ---------- image ids ---------- */

	static String normalise(String s)
	{
		if (s.startsWith("/"))
		{
			s = s.substring(1);
		}
		int slash = s.lastIndexOf('/');
		int dot = s.lastIndexOf('.');
		if (dot > slash)
		{
			s = s.substring(0, dot);
		}
		return s;
	}

	static void loadTable()
	{
		if (tableLoaded)
		{
			return;
		}
		tableLoaded = true;
		MapProperties p = openConfig("/images.ini");
		count = p.readInt("count", 0);
		fixedNames = new String[count];
		for (Enumeration e = p.values.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			String value = (String) p.values.get(key);
			if (key.equals("count"))
			{
				continue;
			}
			if (isNumber(key))
			{
				int id = Integer.parseInt(key);
				if (id < count)
				{
					fixedNames[id] = normalise(value);
				}
				else
				{
					System.out.println("images.ini: id " + id + " is not below count " + count);
				}
			}
			else
			{
				aliases.put(normalise(key), normalise(value));
			}
		}
		for (int id = count - 1; id >= 0; id--)
		{
			if (fixedNames[id] != null)
			{
				fixedIds.put(fixedNames[id], new Integer(id));
			}
		}
	}

	static boolean isNumber(String s)
	{
		if (s.length() == 0)
		{
			return false;
		}
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < '0' || c > '9')
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Id of an image name, registering a new name; -1 only for null or an empty name.
	 */
	public static short getImageId(String name)
	{
		if (name == null)
		{
			return -1;
		}
		name = normalise(name);
		if (name.length() == 0)
		{
			return -1;
		}
		loadTable();
		Integer id = (Integer) fixedIds.get(name);
		if (id == null)
		{
			id = (Integer) names.get(name);
		}
		if (id == null)
		{
			id = new Integer(count + extraNames.size());
			extraNames.addElement(name);
			names.put(name, id);
		}
		lastId = id.intValue();
		return (short) lastId;
	}

	/**
	 * The id most recently handed out by getImageId.
	 */
	public static int getLoadedCount()
	{
		return lastId;
	}

	/**
	 * Name of an id: the table's name for a fixed id ("blank" when the table has no line), the
	 * registered name otherwise.
	 */
	static String nameOf(int id)
	{
		loadTable();
		String name = null;
		if (id < count)
		{
			name = fixedNames[id];
		}
		else if (id - count < extraNames.size())
		{
			name = (String) extraNames.elementAt(id - count);
		}
		if (name == null)
		{
			Integer key = new Integer(id);
			if (!warned.containsKey(key))
			{
				warned.put(key, key);
				System.out.println("images.ini: no image for id " + id);
			}
			name = "blank";
		}
		return name;
	}

	static String fileOf(int id)
	{
		String name = nameOf(id);
		String file = (String) aliases.get(name);
		return file == null ? name : file;
	}

	/**
	 * The Image of an id, loaded on first use; null only for a negative id or a file that does not
	 * load (logged once).
	 */
	public static Image getImage(int id)
	{
		if (id < 0)
		{
			return null;
		}
		Integer key = new Integer(id);
		String file = (String) loaded.get(key);
		if (file != null)
		{
			return (Image) files.get(file);
		}
		file = fileOf(id);
		Image img = (Image) files.get(file);
		if (img == null)
		{
			if (missing.containsKey(file))
			{
				return null;
			}
			try
			{
				img = Image.createImage("/" + file + ".png");
			}
			catch (IOException e)
			{
				missing.put(file, file);
				System.out.println("image /" + file + ".png (id " + id + "): " + e);
				return null;
			}
			files.put(file, img);
		}
		loaded.put(key, file);
		Integer userCount = (Integer) users.get(file);
		users.put(file, new Integer(userCount == null ? 1 : userCount.intValue() + 1));
		return img;
	}

	public static int imageWidth(int id)
	{
		return getImage(id).getWidth();
	}

	public static int imageHeight(int id)
	{
		return getImage(id).getHeight();
	}

	/**
	 * Loads image id if it is not loaded yet.
	 */
	public static void loadSprite(int id)
	{
		getImage(id);
	}

	/**
	 * getImageId and load.
	 */
	public static short loadSpecial(String name)
	{
		short id = getImageId(name);
		getImage(id);
		return id;
	}

	/**
	 * A plain Image for a name, as getImage(getImageId(path)).
	 */
	public static Image loadImage(String path)
	{
		return getImage(getImageId(path));
	}

	/**
	 * Loads image id and sets the cell size of its pre-cut tiles.
	 */
	public static void loadImage(int id, int tileSize)
	{
		tileSizes.put(new Integer(id), new Integer(tileSize));
		getImage(id);
	}

	public static String describeImage(int id)
	{
		Image img = getImage(id);
		return "image " + id + " " + nameOf(id) + " -> /" + fileOf(id) + ".png"
				+ (img == null ? " missing" : " " + img.getWidth() + "x" + img.getHeight());
	}

	/**
	 * Releases id; the file's Image is dropped when no loaded id uses it. Releasing an id that is
	 * not loaded does nothing.
	 */
	public static void releaseImage(int id)
	{
		Integer key = new Integer(id);
		tileImages.remove(key);
		String file = (String) loaded.remove(key);
		if (file == null)
		{
			return;
		}
		Integer userCount = (Integer) users.get(file);
		if (userCount == null || userCount.intValue() <= 1)
		{
			users.remove(file);
			files.remove(file);
		}
		else
		{
			users.put(file, new Integer(userCount.intValue() - 1));
		}
	}

	/**
	 * Releases the image of a name, if the name has an id.
	 */
	public static void releaseSpriteFile(String name)
	{
		if (name == null)
		{
			return;
		}
		String normalised = normalise(name);
		loadTable();
		Integer id = (Integer) fixedIds.get(normalised);
		if (id == null)
		{
			id = (Integer) names.get(normalised);
		}
		if (id != null)
		{
			releaseImage(id.intValue());
		}
	}

	/**
	 * Drops the parsed sprites.
	 */
	public static void clearCaches()
	{
		sprites.clear();
		partTables.clear();
	}

	/**
	 * Releases every image.
	 */
	public static void releaseAll()
	{
		loaded.clear();
		files.clear();
		users.clear();
		tileImages.clear();
	}

	/**
	 * Map-load reset: parsed sprites, images and the draw queue.
	 */
	public static void reset()
	{
		clearCaches();
		releaseAll();
		synchronized (lock)
		{
			queue = new Vector();
		}
	}

	/**
	 * Never null: a missing file gives an empty reader, so every key takes its default.
	 */
	public static MapProperties openConfig(String path)
	{
		MapProperties p = new MapProperties();
		p.load(path);
		return p;
	}

	/* ---------- sprites ---------- */

	/**
	 * The sprite data is parsed once per path; each call returns a fresh Sprite sharing it, with
	 * the given image. A file that does not parse is returned as loaded by Sprite.load (loaded
	 * false) and is not cached.
	 */
	public static Sprite loadSprite(String spritePath, String imageName)
	{
		String path = spritePath;
		if (!path.endsWith(".sprite"))
		{
			path += ".sprite";
		}
		if (!path.startsWith("/"))
		{
			path = "/" + path;
		}
		Sprite cached = (Sprite) sprites.get(path);
		if (cached == null)
		{
			cached = new Sprite();
			cached.load(path, imageName);
			if (!cached.loaded)
			{
				return cached;
			}
			sprites.put(path, cached);
		}
		Sprite s = new Sprite(cached);
		s.setImage(imageName);
		return s;
	}

	public static Sprite cloneSprite(Sprite s)
	{
		return new Sprite(s);
	}

	/**
	 * Script loader; null for a missing file or a syntax error.
	 */
	public static Panel loadScript(String path, Drawable handler)
	{
		return Panel.load(path, handler);
	}

	/* ---------- pre-cut path (Camera.scaled, Sprite.preloaded) ---------- */

	/**
	 * Keeps the part rectangles of a sprite image for drawPreloaded and loads the image.
	 */
	public static void preloadParts(short id, short[][] parts)
	{
		partTables.put(new Integer(id), parts);
		getImage(id);
	}

	/**
	 * Tile idx of image id cut out as an Image (cells of the loadImage tile size, 16 by default),
	 * cached; with transformed the cut tile already has the transform applied.
	 */
	public static Image getTileImage(int id, int idx, int transform, boolean transformed)
	{
		Integer key = new Integer(id);
		Hashtable cut = (Hashtable) tileImages.get(key);
		if (cut == null)
		{
			cut = new Hashtable();
			tileImages.put(key, cut);
		}
		int t = transformed ? transform : 0;
		String name = idx + "," + t;
		Image tile = (Image) cut.get(name);
		if (tile == null)
		{
			Image img = getImage(id);
			Integer size = (Integer) tileSizes.get(key);
			int tileSize = (size == null) ? 16 : size.intValue();
			int columns = img.getWidth() / tileSize;
			tile = Image.createImage(img, (idx % columns) * tileSize, (idx / columns) * tileSize, tileSize, tileSize, t);
			cut.put(name, tile);
		}
		return tile;
	}

	/**
	 * Cuts tile idx of image id into the pre-cut cache.
	 */
	public static void drawFrame(int id, int idx, int transform, boolean transformed)
	{
		getTileImage(id, idx, transform, transformed);
	}

	/**
	 * Queues part `part` of image id: the rectangle given by preloadParts, or else cell `part` of
	 * a grid of w x h cells.
	 */
	public static void drawPreloaded(int id, int x, int y, int part, int w, int h, int anchor, int transform, int z, boolean transformed)
	{
		short[][] parts = (short[][]) partTables.get(new Integer(id));
		int rx;
		int ry;
		if (parts != null && part < parts.length)
		{
			rx = parts[part][0];
			ry = parts[part][1];
		}
		else
		{
			int columns = imageWidth(id) / w;
			rx = (part % columns) * w;
			ry = (part / columns) * h;
		}
		draw(id, x, y, rx, ry, w, h, anchor, transformed ? 0 : transform, z);
	}

	/* ---------- immediate drawing ---------- */

	public static void drawRegion(Graphics g, int id, int x, int y, int rx, int ry, int rw, int rh, int anchor, int transform)
	{
		Image img = getImage(id);
		if (img != null)
		{
			g.drawRegion(img, rx, ry, rw, rh, transform, x, y, anchor);
		}
	}

	/**
	 * Draws a region of img; the transform is applied unless the image is already transformed.
	 */
	public static void drawImage(Graphics g, Image img, int x, int y, int rx, int ry, int w, int h, int anchor, int transform, boolean transformed)
	{
		g.drawRegion(img, rx, ry, w, h, transformed ? 0 : transform, x, y, anchor);
	}

	/**
	 * Draws a region of img at the top-left (x, y) with opacity step / 2000 (step 0..2000). The
	 * pixels are read once per source image, which is kept in transitionImage. They are drawn as
	 * an RGB image, since the emulator's drawRGB neither blends nor clips.
	 */
	public static void drawImage(Graphics g, Image img, int x, int y, int rx, int ry, int w, int h, int step)
	{
		if (transitionImage != img || fadePixels == null || fadePixels.length != w * h)
		{
			fadePixels = new int[w * h];
			img.getRGB(fadePixels, 0, w, rx, ry, w, h);
			transitionImage = img;
		}
		int alpha = Math.max(0, Math.min(255, step * 255 / 2000));
		int a = alpha << 24;
		for (int i = fadePixels.length - 1; i >= 0; i--)
		{
			fadePixels[i] = (fadePixels[i] & 0xFFFFFF) | a;
		}
		g.drawImage(Image.createRGBImage(fadePixels, w, h, true), x, y, Graphics.LEFT | Graphics.TOP);
	}

	/* ---------- queued drawing ---------- */

	static void enqueue(Cmd c)
	{
		synchronized (lock)
		{
			// Insert after every entry with a z not above c.z, so equal z keep their call order.
			int lo = 0;
			int hi = queue.size();
			while (lo < hi)
			{
				int mid = (lo + hi) >>> 1;
				if (((Cmd) queue.elementAt(mid)).z <= c.z)
				{
					lo = mid + 1;
				}
				else
				{
					hi = mid;
				}
			}
			queue.insertElementAt(c, lo);
		}
	}

	/**
	 * Region (rx, ry, rw, rh) of image id; rw < 0 draws the whole image.
	 */
	public static void draw(int id, int x, int y, int rx, int ry, int rw, int rh, int anchor, int transform, int z)
	{
		Cmd c = new Cmd();
		c.kind = IMAGE;
		c.id = id;
		c.x = x;
		c.y = y;
		c.rx = rx;
		c.ry = ry;
		c.w = rw;
		c.h = rh;
		c.anchor = anchor;
		c.transform = transform;
		c.z = z;
		enqueue(c);
	}

	/**
	 * The whole image; transform is a MIDP Sprite.TRANS_* code.
	 */
	public static void drawEffect(int id, int x, int y, int anchor, int transform, int z)
	{
		draw(id, x, y, 0, 0, -1, -1, anchor, transform, z);
	}

	public static void drawIcon(int id, int x, int y, int anchor)
	{
		drawEffect(id, x, y, anchor, 0, 2000);
	}

	public static void drawImageRegion(int id, int x, int y, int rx, int ry, int rw, int rh, int anchor)
	{
		draw(id, x, y, rx, ry, rw, rh, anchor, 0, 2000);
	}

	/**
	 * Region given as {x, y, w, h}.
	 */
	public static void drawCell(int id, int x, int y, short[] rect, int anchor, int transform, int z)
	{
		draw(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, z);
	}

	/**
	 * Filled or outlined rectangle (shape 1) or ellipse (other shapes).
	 */
	public static void drawGlow(byte shape, int x, int y, int w, int h, boolean fill, int anchor, int color, int z)
	{
		drawBox(shape == 1 ? 1 : 2, x, y, w, h, 0, 0, fill, anchor, color, z);
	}

	/**
	 * Shape 0 round rectangle with arcs arcW, arcH; 1 rectangle; 2 ellipse. Outlines are drawn as
	 * Graphics.drawRect, one pixel wider and higher than the fill.
	 */
	public static void drawBox(int shape, int x, int y, int w, int h, int arcW, int arcH, boolean fill, int anchor, int color, int z)
	{
		Cmd c = new Cmd();
		c.kind = RECT;
		c.transform = shape;
		c.x = x;
		c.y = y;
		c.w = w;
		c.h = h;
		c.arcW = arcW;
		c.arcH = arcH;
		c.fill = fill;
		c.anchor = anchor;
		c.color = color;
		c.z = z;
		enqueue(c);
	}

	public static void drawLine(int x1, int y1, int x2, int y2, int anchor, int color, int z)
	{
		Cmd c = new Cmd();
		c.kind = LINE;
		c.x = x1;
		c.y = y1;
		c.w = x2;
		c.h = y2;
		c.anchor = anchor;
		c.color = color;
		c.z = z;
		enqueue(c);
	}

	/**
	 * Box filled with colors[0] (several colours split it into equal horizontal bands) and a
	 * one-pixel border of colour border.
	 */
	public static void drawPanel(int x, int y, int w, int h, int[] colors, int border, int z)
	{
		Cmd c = new Cmd();
		c.kind = PANEL;
		c.x = x;
		c.y = y;
		c.w = w;
		c.h = h;
		c.colors = colors;
		c.color = border;
		c.z = z;
		enqueue(c);
	}

	/**
	 * One line of text in GamePanel.font.
	 */
	public static void drawText(String text, int x, int y, int anchor, int color, int z)
	{
		Cmd c = new Cmd();
		c.kind = TEXT;
		c.text = text;
		c.x = x;
		c.y = y;
		c.anchor = anchor;
		c.color = color;
		c.z = z;
		enqueue(c);
	}

	/**
	 * One line of text clipped to (cx, cy, cw, ch).
	 */
	public static void drawText(String text, int x, int y, int cx, int cy, int cw, int ch, int anchor, int color, int z)
	{
		Cmd c = new Cmd();
		c.kind = TEXT;
		c.text = text;
		c.x = x;
		c.y = y;
		c.clipped = true;
		c.cx = cx;
		c.cy = cy;
		c.cw = cw;
		c.ch = ch;
		c.anchor = anchor;
		c.color = color;
		c.z = z;
		enqueue(c);
	}

	static int left(int x, int w, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
		{
			return x - w / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0)
		{
			return x - w;
		}
		return x;
	}

	static int top(int y, int h, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			return y - h / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			return y - h;
		}
		return y;
	}

	/**
	 * Draws the queue in rising z and empties it.
	 */
	public static void paint(Graphics g)
	{
		Vector q;
		synchronized (lock)
		{
			q = queue;
			queue = new Vector();
		}
		int n = q.size();
		for (int i = 0; i < n; i++)
		{
			Cmd c = (Cmd) q.elementAt(i);
			switch (c.kind)
			{
				case IMAGE:
				{
					Image img = getImage(c.id);
					if (img == null)
					{
						break;
					}
					if (c.w < 0)
					{
						g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), c.transform, c.x, c.y, c.anchor);
					}
					else
					{
						g.drawRegion(img, c.rx, c.ry, c.w, c.h, c.transform, c.x, c.y, c.anchor);
					}
					break;
				}
				case RECT:
				{
					int x = left(c.x, c.w, c.anchor);
					int y = top(c.y, c.h, c.anchor);
					g.setColor(c.color);
					if (c.transform == 0)
					{
						if (c.fill)
						{
							g.fillRoundRect(x, y, c.w, c.h, c.arcW, c.arcH);
						}
						else
						{
							g.drawRoundRect(x, y, c.w, c.h, c.arcW, c.arcH);
						}
					}
					else if (c.transform == 1)
					{
						if (c.fill)
						{
							g.fillRect(x, y, c.w, c.h);
						}
						else
						{
							g.drawRect(x, y, c.w, c.h);
						}
					}
					else
					{
						if (c.fill)
						{
							g.fillArc(x, y, c.w, c.h, 0, 360);
						}
						else
						{
							g.drawArc(x, y, c.w, c.h, 0, 360);
						}
					}
					break;
				}
				case LINE:
				{
					g.setColor(c.color);
					g.drawLine(c.x, c.y, c.w, c.h);
					break;
				}
				case PANEL:
				{
					int bands = c.colors.length;
					for (int b = 0; b < bands; b++)
					{
						int y0 = c.y + c.h * b / bands;
						int y1 = c.y + c.h * (b + 1) / bands;
						g.setColor(c.colors[b]);
						g.fillRect(c.x, y0, c.w, y1 - y0);
					}
					g.setColor(c.color);
					g.drawRect(c.x, c.y, c.w, c.h);
					break;
				}
				case TEXT:
				{
					g.setFont(GamePanel.font);
					g.setColor(c.color);
					if (c.clipped)
					{
						int clipX = g.getClipX();
						int clipY = g.getClipY();
						int clipW = g.getClipWidth();
						int clipH = g.getClipHeight();
						g.clipRect(c.cx, c.cy, c.cw, c.ch);
						g.drawString(c.text, c.x, c.y, c.anchor);
						g.setClip(clipX, clipY, clipW, clipH);
					}
					else
					{
						g.drawString(c.text, c.x, c.y, c.anchor);
					}
					break;
				}
			}
		}
	}
}
