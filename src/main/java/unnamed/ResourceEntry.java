/*
 * Loads a list of resource records from a binary file on the classpath, with each entry holding an
 * id, a tile position and a path prefixed with Camera.basePath.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ResourceEntry
{
	short id;
	short tileX;
	short tileY;
	String path;

	public ResourceEntry(int id, int tileX, int tileY, String path)
	{
		this.id = (short)id;
		this.tileX = (short)tileX;
		this.tileY = (short)tileY;
		this.path = path;
	}

	/**
	 * Returns null for a null name, a missing resource or a read error. It also returns null when
	 * the leading number or the version byte does not match, because entries is then never
	 * created.
	 */
	public static ResourceEntry[] loadRecords(String recordFile)
	{
		if(recordFile == null)
		{
			return null;
		}
		// Class.getResourceAsStream resolves a name without a leading slash against String's
		// package, so recordFile needs a leading slash to name a root resource.
		InputStream inputStream = new String().getClass().getResourceAsStream(recordFile);
		if(inputStream == null)
		{
			return null;
		}
		ResourceEntry[] entries = null;
		try
		{			
			if(TextUtil.readInt(inputStream, 0) == 1111840325)
			{
				int version = TextUtil.readByte(inputStream); 
				if(version == 1)
				{
					int count = TextUtil.readNumber(inputStream, 1);
					// Each record holds id, tileX and tileY numbers, then a name prefixed with
					// Camera.basePath. All three numbers are stored as short.
					entries = new ResourceEntry[count];
					for(int i = 0; i < entries.length; i++)
					{
						int id = TextUtil.readNumber(inputStream, 1);
						int tileX = TextUtil.readNumber(inputStream, 1);
						int tileY = TextUtil.readNumber(inputStream, 1);
						String name = TextUtil.readString(inputStream, 0);
						String path = new StringBuffer().append(Camera.basePath).append(name).toString();
						entries[i] = new ResourceEntry(id, tileX, tileY, path);
					}
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				// The stream is closed in every case, including after a read error.
				inputStream.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Tile coordinates are stored as short and widened to int on return.
	 */
	public int getX()
	{
		return tileX;
	}

	public int getY()
	{
		return tileY;
	}

	public String getName()
	{
		return path;
	}
}
