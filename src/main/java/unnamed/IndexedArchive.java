/*
 * Reads a packed resource archive: open() parses a fixed 16-byte header and an index of per-entry
 * name hashes, offsets, lengths and extra values, and leaves the stream just past that index.
 * readBytes and readEntry find a name with indexOf and then move through the forward-only stream
 * by skipping. readPos tracks the position within the data area, and rewind is called when an
 * entry lies behind it. The static useIndex switch lets readBytes bypass the archive and load each
 * name as a standalone resource. The static readX helpers decode big- or little-endian integers
 * according to the header flags.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class IndexedArchive {

    /**
     * Read by readBytes. When false, each lookup opens the name as its own resource instead of
     * reading from the archive.
     */
    public static boolean useIndex = true;

    public static String basePath = "";
    /**
     * Shared by every instance: after the first reset() failure, all later rewinds reopen the
     * resource instead of trying reset again.
     */
    private static boolean canReset = true;

    protected int magic;
    protected int version;
    protected int flags;
    protected int indexOffset;
    protected int dataOffset;
    protected int entryCount;

    /**
     * The four arrays are parallel, one slot per entry. indexOf expects each hash at or after its
     * home slot (hash mod entryCount), wrapping around.
     */
    protected int[] nameHashes;
    /**
     * Offsets count from the first byte after the index table, which is the point readPos 0 refers
     * to.
     */
    protected int[] offsets;
    protected int[] lengths;
    protected int[] extras;

    protected boolean extendedFlag;

    protected String resourceName;
    protected InputStream stream;
    protected int readPos;

    public static Hashtable cache = new Hashtable();
    static Vector openArchives = new Vector();

    private IndexedArchive() {
    }

    /**
     * Returns null for a name shorter than two characters, a missing resource, or a header with
     * the wrong magic, type or version. An I/O failure while parsing closes the stream and is
     * rethrown. On success the archive keeps the open stream until close().
     */
    public static IndexedArchive open(String resourcePath) throws IOException {
        if (resourcePath == null || resourcePath.length() < 2) {
            return null;
        }
        IndexedArchive archive = null;
        InputStream input = null;
        input = resourcePath.getClass().getResourceAsStream(resourcePath);
        if (input == null) {
            return null;
        }
        try {
            // The magic is always read big-endian, because the byte order is only known from the
            // flags byte that follows it.
            int magic = readUnsignedShort(input, 0);
            int version = readUnsignedByte(input);
            int flagsByte = readUnsignedByte(input);
            // Bit 7 selects little-endian (1) or big-endian (0), bit 6 is the extended flag and
            // the low four bits are the type. For example, 0xC1 gives endian 1, extended 1, type
            // 1.
            int endian = (flagsByte & 0x80) >> 7;
            int extended = (flagsByte & 0x40) >> 6;
            int type = flagsByte & 0xf;
            int indexOffset = readInt(input, endian);
            int dataOffset = readInt(input, endian);
            int entryCount = readInt(input, endian);

            // A different magic, type or version closes the stream and yields null rather than
            // an exception.
            if (magic != 21059) {
                input.close();
                return null;
            }
            if (type != 1) {
                input.close();
                return null;
            }
            if (version != 1) {
                input.close();
                return null;
            }

            // All entryCount hashes come first, then one offset, length and extra triple per
            // entry, for 16 bytes per entry in all.
            int[] nameHashes = new int[entryCount];
            int[] offsets = new int[entryCount];
            int[] lengths = new int[entryCount];
            int[] extras = new int[entryCount];

            for (int i = 0; i < entryCount; i++) {
                nameHashes[i] = readInt(input, endian);
            }

            for (int i = 0; i < entryCount; i++) {
                offsets[i] = readInt(input, endian);
                lengths[i] = readInt(input, endian);
                extras[i] = readInt(input, endian);
            }

            archive = new IndexedArchive();
            if (archive == null) {
                return null;
            }

            archive.magic = magic;
            archive.version = version;
            archive.flags = flagsByte;
            archive.indexOffset = indexOffset;
            archive.dataOffset = dataOffset;
            archive.entryCount = entryCount;
            archive.nameHashes = nameHashes;
            archive.offsets = offsets;
            archive.lengths = lengths;
            archive.extras = extras;
            archive.extendedFlag = (extended == 1);
            archive.resourceName = resourcePath;
            archive.stream = input;
            // The stream now sits right after the index, where offset 0 of the data area begins.
            archive.readPos = 0;

            return archive;
        } catch (Exception ex) {
            input.close();
            throw ex;
        }
    }

    /**
     * resourceName doubles as the open marker, so a second call returns at once.
     */
    public void close() throws IOException {
        if (resourceName == null) {
            return;
        }
        nameHashes = null;
        offsets = null;
        lengths = null;
        extras = null;
        resourceName = null;
        readPos = 0;
        if (stream != null) {
            stream.close();
        }
        stream = null;
    }

    /**
     * Brings the stream back to the start of the data area, using reset() while that works and
     * reopening the resource otherwise. Throws IOException if the resource can no longer be found.
     */
    public void rewind() throws IOException {
        if (resourceName == null) {
            return;
        }
        if (stream == null) {
            return;
        }
        if (canReset) {
            try {
                stream.reset();
            } catch (IOException e) {
                canReset = false;
                stream.close();
                stream = resourceName.getClass().getResourceAsStream(resourceName);
                if (stream == null) {
                    throw new IOException();
                }
            }
        } else {
            if (stream != null) {
                stream.close();
                stream = null;
            }
            stream = resourceName.getClass().getResourceAsStream(resourceName);
            if (stream == null) {
                throw new IOException();
            }
        }

        // skip the header and the index table
        stream.skip(16 + entryCount * 16);
        // With 10 entries the skip is 16 + 160 = 176 bytes, which lands where open() left the
        // stream.
        readPos = 0;
    }

    /**
     * Hashes the upper-cased name, so lookups ignore case, then probes forward from the home slot
     * with wrap-around until a hash matches or the probe comes full circle, which returns -1. Only
     * hashes are compared. Example: hashCode -5 masks to 2147483643, so with 10 entries the probe
     * starts at slot 3.
     */
    public int indexOf(String name) {
        int hashCode = name.toUpperCase().hashCode();
        int index = (hashCode & 0x7FFFFFFF) % entryCount;
        int start = index;
        while (nameHashes[index] != hashCode) {
            index = (index + 1) % entryCount;
            if (nameHashes[index] == hashCode) {
                break;
            }
            if (index == start) {
                return -1;
            }
        }
        return index;
    }

    public byte[] readBytes(String name) throws IOException {
        return readEntry(name, useIndex);
    }

    /**
     * Returns null when the name is not found, the resource is missing or the stream ends early.
     */
    public byte[] readEntry(String name, boolean useIndex) throws IOException {
        if (useIndex) {
            int index = indexOf(name);
            System.out.println("name     " +name);            
            System.out.println("index     " +index);
            if (index == -1) {
                return null;
            }
            int offset = offsets[index];
            int length = lengths[index];
            int extra = extras[index];

            // The stream only moves forward. After reading an entry at offset 60 with length 40,
            // readPos is 100, so a request for offset 30 gives skip -70 and forces a rewind
            // followed by a skip of 30.
            int skip = offset - readPos;
            if (skip < 0) {

                try {
                    rewind();
                    stream.skip(offset);
                    readPos = offset;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    throw exception;
                }

            } else {
                readPos += skip;
                stream.skip(skip);
            }
            byte[] data = new byte[length];
            if (data == null) {
                return null;
            }
            readPos += length;
            // The stream may deliver the entry in chunks; reading stops at its end, and an entry
            // cut short returns null.
            int got = 0;
            int n;
            while (got < length && (n = stream.read(data, got, length - got)) > 0) {
                got += n;
            }
            if (got != length) {
                return null;
            }
            return data;
        } else {
            // Without the index the name is opened as its own resource and read whole, chunk by
            // chunk up to the end of the stream.
            InputStream input = name.getClass().getResourceAsStream(name);
            if (input == null) {
                return null;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = input.read(chunk, 0, chunk.length)) > 0) {
                data.write(chunk, 0, n);
            }
            input.close();
            return data.toByteArray();
        }
    }

    public static int readUnsignedByte(InputStream in) throws IOException {
        int b1 = in.read();
        if (b1 < 0) {
            throw new EOFException();
        } else {
            return b1;
        }
    }

    public static int readUnsignedShort(InputStream in, int endian) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        // OR-ing the bytes gives a negative value only if some read returned -1.
        if ((b1 | b2) < 0) {
            throw new EOFException();
        } else if (endian == 0) {
            return (b1 & 0xff) << 8 | (b2 & 0xff) << 0;
        } else {
            return (b1 & 0xff) << 0 | (b2 & 0xff) << 8;
        }
    }

    /**
     * endian 0 is big-endian and any other value little-endian. Bytes 00 00 01 02 give 258
     * big-endian and 33619968 little-endian.
     */
    public static int readInt(InputStream in, int endian) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        int b4 = in.read();
        if ((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        } else if (endian == 0) {
            return (b1 & 0xff) << 24 | (b2 & 0xff) << 16 | (b3 & 0xff) << 8 | (b4 & 0xff) << 0;
        } else {
            return (b1 & 0xff) << 0 | (b2 & 0xff) << 8 | (b3 & 0xff) << 16 | (b4 & 0xff) << 24;
        }
    }
}
