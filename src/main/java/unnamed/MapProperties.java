package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Key=value text file: map files, /config.ini, nine-patch .ini files and /images.ini. UTF-8, a
 * leading BOM is skipped; one KEY=VALUE per line, split at the first '=', key and value trimmed;
 * empty lines and lines starting with '#', ';' or '[' are ignored. Keys are case-sensitive.
 */
public class MapProperties
{
	/** Key to value, both trimmed strings. */
	Hashtable values = new Hashtable();

	/**
	 * Reads the file; false when it is missing or cannot be read, and the keys stay as they were.
	 */
	public boolean load(String path)
	{
		String text = readText(path);
		if (text == null)
		{
			return false;
		}

		int start = 0;
		int len = text.length();
		while (start < len)
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = len;
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0)
			{
				continue;
			}
			char c = line.charAt(0);
			if (c == '#' || c == ';' || c == '[')
			{
				continue;
			}
			int eq = line.indexOf('=');
			if (eq < 0)
			{
				continue;
			}
			values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return true;
	}

	public String get(String key, String def)
	{
		String v = (String) values.get(key);
		return v == null ? def : v;
	}

	/**
	 * The value as a decimal number; def when the key is missing or the value is not a number.
	 */
	public int readInt(String key, int def)
	{
		String v = (String) values.get(key);
		if (v == null)
		{
			return def;
		}
		try
		{
			return Integer.parseInt(v);
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/** The UTF-8 text of a resource, a leading BOM skipped; null when it is missing or unreadable. */
	static String readText(String path)
	{
		InputStream in = "".getClass().getResourceAsStream(path);
		if (in == null)
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
			}
			byte[] b = out.toByteArray();
			int off = 0;
			if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
			{
				off = 3;
			}
			return new String(b, off, b.length - off, "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
