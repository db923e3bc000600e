/*
 * Loads a binary table from a resource: a fixed header, then each column's type and name, then
 * values row by row into one typed array per column. A Hashtable maps the key column's value, as a
 * string, to its row index. getRow turns a row back into strings, and getRowByKey looks one up
 * through that index. The static readers throw EOFException on truncated input and take the byte
 * order as a flag.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ResourceTable {
	protected int columnCount;
	protected int rowCount;
	protected byte[] columnTypes;
	protected Hashtable keyIndex;
	protected Object[] columns;
	
	private ResourceTable() {
	}
	
	public static ResourceTable load(final String path) throws IOException {
		// The lookup goes through String's class, so a name without a leading slash would resolve
		// under the java.lang package.
		final InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
		if (resourceAsStream == null) {
			return null;
		}
		try {
			// The magic is read big-endian, because the byte-order flag comes after it.
			final int magic = readShort(resourceAsStream, 0);
			final int version = readByte(resourceAsStream);
			final int flags = readByte(resourceAsStream);
			// bit 7: byte order, low nibble: string encoding
			final int endian = (flags & 0x80) >> 7;
			final int encoding = flags & 0xF;
			// skip an unused 4-byte header field
			readInt(resourceAsStream, endian);
			final int keyColumn = readByte(resourceAsStream);
			final int columnTotal = readByte(resourceAsStream);
			final int rowTotal = readShort(resourceAsStream, endian);
			// Any other version or encoding, or a key column outside the declared columns, returns
			// null rather than throwing.
			if (magic != 17474 || encoding != 1 || version != 1 || keyColumn < 0 || keyColumn >= columnTotal) {
				return null;
			}
			// Type codes: 1 byte, 2 short, 3 int, 4 string; any other code makes load return null.
			final byte[] types = new byte[columnTotal];
			final String[] names = new String[columnTotal];
			final Object[] data = new Object[columnTotal];
			for (int i = 0; i < columnTotal; ++i) {
				types[i] = (byte)readByte(resourceAsStream);
				names[i] = readString(resourceAsStream, endian, encoding);
				switch (types[i]) {
					case 1: {
						data[i] = new byte[rowTotal];
						break;
					}
					case 2: {
						data[i] = new short[rowTotal];
						break;
					}
					case 3: {
						data[i] = new int[rowTotal];
						break;
					}
					case 4: {
						data[i] = new String[rowTotal];
						break;
					}
					default: {
						return null;
					}
				}
			}
			final Hashtable<String, Integer> keyIndex = new Hashtable<String, Integer>(rowTotal);
			String key = null;
			Integer rowIndex = null;
			// The stream stores each row completely, column by column, before the next row starts.
			for (int j = 0; j < rowTotal; ++j) {
				for (int k = 0; k < columnTotal; ++k) {
					final Object o = data[k];
					switch (types[k]) {
						case 1: {
							final byte[] byteValues = (byte[])o;
							byteValues[j] = (byte)readByte(resourceAsStream);
							if (k == keyColumn) {
								// Keys are unsigned decimals, as getRow reports them. For example,
								// a stored byte of 200 has the key "200".
								key = new StringBuffer().append("").append(byteValues[j] & 0xFF).toString();
								rowIndex = new Integer(j);
								break;
							}
							break;
						}
						case 2: {
							final short[] shortValues = (short[])o;
							shortValues[j] = (short)readShort(resourceAsStream, endian);
							if (k == keyColumn) {
								// Shorts are keyed unsigned, so a stored 0xFFFF becomes "65535".
								key = new StringBuffer().append("").append(shortValues[j] & 0xFFFF).toString();
								rowIndex = new Integer(j);
								break;
							}
							break;
						}
						case 3: {
							final int[] intValues = (int[])o;
							intValues[j] = readInt(resourceAsStream, endian);
							if (k == keyColumn) {
								// Ints are keyed as signed decimals, so getRow's text for the same
								// value matches.
								key = new StringBuffer().append("").append(intValues[j]).toString();
								rowIndex = new Integer(j);
								break;
							}
							break;
						}
						case 4: {
							final String[] stringValues = (String[])o;
							stringValues[j] = readString(resourceAsStream, endian, encoding);
							if (k == keyColumn) {
								key = stringValues[j];
								rowIndex = new Integer(j);
								break;
							}
							break;
						}
					}
				}
				// If two rows share a key, the later row replaces the earlier one in the index.
				keyIndex.put(key, rowIndex);
			}
			final ResourceTable resourceTable = new ResourceTable();
			if (resourceTable == null) {
				return null;
			}
			resourceTable.columnCount = columnTotal;
			resourceTable.rowCount = rowTotal;
			resourceTable.columnTypes = types;
			resourceTable.keyIndex = keyIndex;
			resourceTable.columns = data;
			return resourceTable;
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			// Closes the stream on every exit, including the early null returns and rethrown
			// exceptions.
			resourceAsStream.close();
		}
	}
	
	public void release() {
		this.columnTypes = null;
		// After this, getRowByKey returns null for every key.
		this.keyIndex.clear();
		this.columns = null;
	}
	
	public int getRowCount() {
		return this.rowCount;
	}
	
	/**
	 * The row is not range-checked, so an index outside 0..rowCount-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String[] getRow(final int row) {
		final String[] array = new String[this.columnCount];
		for (int i = 0; i < this.columnCount; ++i) {
			final Object o = this.columns[i];
			switch (this.columnTypes[i]) {
				case 1: {
					array[i] = new StringBuffer().append("").append(((byte[])o)[row] & 0xFF).toString();
					break;
				}
				case 2: {
					array[i] = new StringBuffer().append("").append(((short[])o)[row] & 0xFFFF).toString();
					break;
				}
				case 3: {
					// Masking an int with 0xFFFFFFFF leaves it unchanged, so negative values print
					// with a minus sign.
					array[i] = new StringBuffer().append("").append(((int[])o)[row] & 0xFFFFFFFF).toString();
					break;
				}
				case 4: {
					array[i] = ((String[])o)[row];
					break;
				}
			}
		}
		return array;
	}
	
	public String[] getRowByKey(final String key) {
		final Integer row = (Integer)this.keyIndex.get(key);
		if (row != null) {
			return this.getRow(row.intValue());
		}
		return null;
	}
	
	/**
	 * Returns 0..255; end of stream becomes EOFException instead of -1.
	 */
	public static int readByte(final InputStream inputStream) throws IOException {
		final int read = inputStream.read();
		if (read < 0) {
			throw new EOFException();
		}
		return read;
	}
	
	/**
	 * endian == 0 means big-endian and anything else little-endian. For example, bytes 0x12 0x34 give
	 * 0x1234 or 0x3412.
	 */
	public static int readShort(final InputStream inputStream, final int endian) throws IOException {
		final int read = inputStream.read();
		final int read2 = inputStream.read();
		// A -1 from either read makes the OR negative, which catches a truncation at either byte.
		if ((read | read2) < 0) {
			throw new EOFException();
		}
		if (endian == 0) {
			return (read & 0xFF) << 8 | (read2 & 0xFF) << 0;
		}
		return (read & 0xFF) << 0 | (read2 & 0xFF) << 8;
	}
	
	/**
	 * For example, bytes 01 02 03 04 give 0x01020304 when endian is 0, and 0x04030201 otherwise.
	 */
	public static int readInt(final InputStream inputStream, final int endian) throws IOException {
		final int read = inputStream.read();
		final int read2 = inputStream.read();
		final int read3 = inputStream.read();
		final int read4 = inputStream.read();
		if ((read | read2 | read3 | read4) < 0) {
			throw new EOFException();
		}
		if (endian == 0) {
			return (read & 0xFF) << 24 | (read2 & 0xFF) << 16 | (read3 & 0xFF) << 8 | (read4 & 0xFF) << 0;
		}
		return (read & 0xFF) << 0 | (read2 & 0xFF) << 8 | (read3 & 0xFF) << 16 | (read4 & 0xFF) << 24;
	}
	
	/**
	 * Only encoding 1 is accepted. For example, a prefix of 6 reads three 16-bit chars in the
	 * given byte order; an odd prefix drops its last byte.
	 */
	public static String readString(final InputStream inputStream, final int endian, final int encoding) throws IOException {
		if (encoding == 0) {
			throw new IllegalArgumentException();
		}
		if (encoding != 1) {
			throw new IllegalArgumentException();
		}
		// length prefix is in bytes, two bytes per char
		final char[] array = new char[readShort(inputStream, endian) / 2];
		for (int i = 0; i < array.length; ++i) {
			array[i] = (char)readShort(inputStream, endian);
		}
		return new String(array);
	}
}
