package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ResourceEntry
{
	short id;
	short width;
	short height;
	String path;

	public ResourceEntry(int id, int width, int height, String path)
	{
		this.id = (short)id;
		this.width = (short)width;
		this.height = (short)height;
		this.path = path;
	}

	/**
	 * Returns null for a null path, a missing resource or an IOException. If the header value or
	 * version does not match, it also returns null, since the array is never created.
	 */
	public static ResourceEntry[] loadRecords(String recordFile)
	{
		if(recordFile == null)
		{
			return null;
		}
		InputStream inputStream = new String().getClass().getResourceAsStream(recordFile);
		if(inputStream == null)
		{
			return null;
		}
		ResourceEntry[] tempPackage = null;
		try
		{			
			if(TextUtil.readInt(inputStream, 0) == 1111840325)
			{
				int plugVersion = TextUtil.readByte(inputStream); 
				if(plugVersion == 1)
				{
					int count = TextUtil.readNumber(inputStream, 1);
					// Each record holds id, width and height numbers, then a name prefixed with
					// Camera.basePath. All three numbers are stored as short.
					tempPackage = new ResourceEntry[count];
					for(int i = 0; i < tempPackage.length; i++)
					{
						int id = TextUtil.readNumber(inputStream, 1);
						int width = TextUtil.readNumber(inputStream, 1);
						int height = TextUtil.readNumber(inputStream, 1);
						String name = TextUtil.readString(inputStream, 0);
						String path = new StringBuffer().append(Camera.basePath).append(name).toString();
						tempPackage[i] = new ResourceEntry(id, width, height, path);
					}
				}
			}
		}
		catch(IOException e1)
		{
			e1.printStackTrace();
			return null;
		}
		finally
		{
			// Closes the stream on every path, including after a read failure.
			try
			{
				inputStream.close();
			}
			catch(IOException e1)
			{
				e1.printStackTrace();
			}
		}
		return tempPackage;
	}

	public int getX()
	{
		return width;
	}

	public int getY()
	{
		return height;
	}

	public String getName()
	{
		return path;
	}
}
