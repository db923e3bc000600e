/*
 * Keeps a record store's data in one in-memory byte array and reads and writes it like a data
 * stream, with a single cursor shared by reads and writes. open loads record 1 of a MIDP
 * RecordStore into the buffer, the read and write methods move through it in big-endian order with
 * modified UTF-8 for strings, and flush or close write bytes 0 to size-1 back to record 1.
 * openMemory instead takes the buffer from a static table keyed by name, and close puts it back
 * there, so named buffers outlive an instance until discard removes them. Bits of mode gate
 * access: 1 allows reads, 2 allows writes and 4 creates a missing store, while memory mode skips
 * these checks.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class DataStream
{

    protected String          name;
    protected RecordStore     store;
    protected int             mode;
    protected byte[]          buffer;
    /**
     * One cursor for both reads and writes: a write after reads overwrites from here rather than
     * appending at size.
     */
    protected int             readPos;
    /**
     * Count of valid bytes, the high-water mark of writes; reads stop here and flush saves exactly
     * this many.
     */
    protected int             size;
    protected boolean         inMemory;
    /**
     * Maps a name to the byte array of a memory store; shared by every instance and kept until
     * discard.
     */
    private static Hashtable  memoryStores = new Hashtable();

    public void discard()
    {
        // Only drops the table entry; if this instance is still in memory mode, close puts its
        // buffer back under the name.
        memoryStores.remove(this.name);
    }

    public static void discard(String storeName)
    {
        memoryStores.remove(storeName);
    }

    public void openMemory(String name)
    {
        // Neither resets readPos nor closes a store that is already open.
        this.inMemory = true;
        this.name = name;
        if (memoryStores.containsKey(name))
        {
            // Hashtable returns the stored array itself, so writes that don't grow the buffer
            // change the table's entry at once.
            this.buffer = (byte[]) memoryStores.get(name);

        }
        else
        {
            this.buffer = new byte[1024];
        }
        // size becomes the whole array length, so a new store reads as 1024 zero bytes and a
        // reused one includes any slack past its last written byte.
        this.size = this.buffer.length;
    }

    private void saveToMemory()
    {
        if (memoryStores.containsKey(this.name))
        {
            memoryStores.remove(this.name);
        }
        // Growth in write replaces the array, so this put is what brings a grown buffer back into
        // the table.
        memoryStores.put(this.name, this.buffer);
    }

    public boolean open(String name, int mode)
    {
        // Closing first flushes a previously open store and saves a memory buffer before any field
        // is reused.
        close();
        this.name = name;
        this.mode = mode;
        try
        {
            if ((mode & 4) != 0)
            {
                this.store = RecordStore.openRecordStore(name, true);
                if (store.getNumRecords() > 0)
                {
                    // Existing store: the buffer is exactly record 1, size is its length and the
                    // cursor is 0, so the first write overwrites from the start.
                    buffer = store.getRecord(1);
                    size = this.buffer.length;
                }
                else
                {
                    this.buffer = new byte[1024];
                    // A fresh store gets a one-byte first record, which takes ID 1 in a new MIDP
                    // store, so flush has a record to set; size is still 0 from close, so none of
                    // the new buffer counts as data yet.
                    store.addRecord(buffer, 0, 1);
                }
            }
            else
            {
                // Without bit 4 a missing store or record 1 raises a RecordStoreException, so open
                // prints the trace and returns false.
                this.store = RecordStore.openRecordStore(name, false);
                this.buffer = this.store.getRecord(1);
                size = this.buffer.length;
            }
            return true;
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Flushes before closing the store, then resets all fields. A memory buffer is saved under
     * its name first, and inMemory is cleared, so the instance can be closed again or reopened.
     */
    public void close()
    {
        if (this.store != null)
        {
            // Flush has to run while the store is still open, since setRecord needs an open store.
            flush();
            try
            {
                this.store.closeRecordStore();
                this.store = null;
            }
            catch (RecordStoreNotOpenException e)
            {
                e.printStackTrace();
            }
            catch (RecordStoreException e)
            {
                e.printStackTrace();
            }
        }

        if (inMemory)
        {
            saveToMemory();
        }
        this.inMemory = false;
        this.name = null;
        this.mode = 0;
        this.buffer = null;
        readPos = 0;
        size = 0;

    }

    /**
     * Replaces record 1 with the first size bytes; a memory stream has no store, so this does
     * nothing for it. Errors are printed and swallowed, so a failed save gives the caller no sign.
     */
    public void flush()
    {

        if (store != null)
        {
            try
            {
                store.setRecord(1, buffer, 0, size);
            }
            catch (InvalidRecordIDException e)
            {
                e.printStackTrace();
            }
            catch (RecordStoreNotOpenException e)
            {
                e.printStackTrace();
            }
            catch (RecordStoreException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns false on any RecordStoreException, such as a missing store or one that is still
     * open.
     */
    public static boolean delete(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
            return true;
        }
        catch (RecordStoreException e)
        {
            return false;

        }
    }

    public int read() throws IOException
    {
        // Reads need a memory stream or an open store with mode bit 1; otherwise IOException.
        if ((store == null || (mode & 1) == 0) && (!inMemory))
            throw new IOException();
        if (readPos >= size)
        {
            // End is reached at size, not at the array length, so bytes past the last write are
            // never read.
            return -1;
        }
        return buffer[readPos++] & 0xFF;
    }

    /**
     * Reads exactly len bytes or none: if fewer than len remain before size it throws EOFException
     * without copying or moving readPos. The off + len < 0 test catches int overflow of the sum.
     */
    public void read(byte[] b, int off, int len) throws IOException
    {
        if ((store == null || (mode & 1) == 0) && (!inMemory))
            throw new IOException();
        if (b == null)
        {
            throw new NullPointerException();
        }
        else if (off < 0 || off > b.length || len < 0 || off + len > b.length
                || off + len < 0)
        {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0)
        {
            return;
        }
        if (size - this.readPos < len)
        {
            throw new EOFException();
        }

        System.arraycopy(this.buffer, readPos, b, off, len);
        readPos += len;
    }

    public boolean readBoolean() throws IOException
    {
        int ch = read();
        if (ch < 0)
            throw new EOFException();
        // Any nonzero byte reads as true.
        return (ch != 0);
    }

    public byte readByte() throws IOException
    {
        int ch = read();
        if (ch < 0)
            throw new EOFException();
        return (byte) (ch);
    }

    public short readShort() throws IOException
    {
        // Example: bytes FF FE give 65534 from readUnsignedShort, and the cast turns that into -2.
        return (short) (readUnsignedShort());
    }

    public int readUnsignedShort() throws IOException
    {
        int ch1 = read();
        int ch2 = read();
        // The OR of the two values is negative only when a read returned -1, so one test covers
        // both.
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        return (ch1 << 8) + (ch2 << 0);
    }

    public int readInt() throws IOException
    {
        int ch1 = read();
        int ch2 = read();
        int ch3 = read();
        int ch4 = read();
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        // Big-endian: bytes 00 00 01 02 give 258.
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    public String readUTF() throws IOException
    {
        // A two-byte length prefix counts encoded bytes, not chars; the whole payload is read
        // before decoding, so a short buffer fails with EOFException first.
        int utflen = readUnsignedShort();

        char[] chararr = new char[utflen];

        int c, char2, char3;
        int count = 0;
        int chararr_count = 0;
        byte[] tmpbuf = new byte[utflen];

        read(tmpbuf, 0, utflen);
        while (count < utflen)
        {
            c = (int) tmpbuf[count] & 0xff;
            switch (c >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx */
                    count++;
                    chararr[chararr_count++] = (char) c;
                    break;
                case 12:
                case 13:
                    /* 110x xxxx 10xx xxxx */
                    count += 2;
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    // Example: C3 A9 gives c >> 4 = 12, A9 passes the 10xxxxxx test, and (0x03 <<
                    // 6) | 0x29 = 0xE9.
                    char2 = (int) tmpbuf[count - 1];
                    if ((char2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();
                    chararr[chararr_count++] = (char) (((c & 0x1F) << 6)
                            | (char2 & 0x3F));
                    break;
                case 14:
                    /* 1110 xxxx 10xx xxxx 10xx xxxx */
                    count += 3;
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = (int) tmpbuf[count - 2];
                    char3 = (int) tmpbuf[count - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();
                    chararr[chararr_count++] = (char) (((c & 0x0F) << 12)
                            | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
                    break;
                // Bytes that start with 10 or 1111 can't begin a character here, so four-byte
                // sequences are rejected.
                default:
                    /* 10xx xxxx, 1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }
        // The number of chars produced may be less than utflen
        return new String(chararr, 0, chararr_count);

    }

    public void write(int b) throws IOException
    {
        // Writes need a memory stream or an open store with mode bit 2; otherwise IOException.
        if ((this.store == null || (this.mode & 2) == 0)
                && (!this.inMemory))
            throw new IOException();

        if (readPos >= buffer.length)
        {
            // Grows to 1024 bytes past the cursor; only the first size bytes are copied, since
            // nothing beyond them is data.
            byte[] newBuffer = new byte[readPos + 1024];
            System.arraycopy(buffer, 0, newBuffer, 0, size);
            buffer = newBuffer;
        }
        this.buffer[readPos++] = (byte) b;
        // size rises only when the cursor passes it, so overwriting earlier bytes keeps the
        // length.
        if (readPos > size)
            size = readPos;

    }

    public void write(byte b[]) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(byte b[], int off, int len) throws IOException
    {
        if ((this.store == null || (this.mode & 2) == 0)
                && (!this.inMemory))
            throw new IOException();
        if (b == null)
        {
            throw new NullPointerException();
        }
        else if (off < 0 || off > b.length || len < 0 || off + len > b.length
                || off + len < 0)
        {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0)
        {
            return;
        }
        // Example: readPos 1000, len 30 and a 1024-byte buffer give 1030 >= 1024, so the new array
        // holds 1000 + 1024 = 2024 bytes; when len exceeds 1024 it reserves len instead.
        if ((readPos + len) >= buffer.length)
        {
            byte[] newbuffer = new byte[readPos
                    + ((len < 1024) ? 1024 : len)];
            System.arraycopy(buffer, 0, newbuffer, 0, size);
            buffer = newbuffer;
        }
        System.arraycopy(b, off, this.buffer, readPos, len);
        readPos += len;
        if (readPos > size)
            size = readPos;
    }

    public void writeBoolean(boolean v) throws IOException
    {
        write(v ? 1 : 0);
    }

    public void writeByte(int v) throws IOException
    {
        write(v);
    }

    public void writeShort(int v) throws IOException
    {
        // Only the low 16 bits are written, high byte first, matching readUnsignedShort.
        write((v >>> 8) & 0xFF);
        write((v >>> 0) & 0xFF);
    }

    public void writeInt(int v) throws IOException
    {
        write((v >>> 24) & 0xFF);
        write((v >>> 16) & 0xFF);
        write((v >>> 8) & 0xFF);
        write((v >>> 0) & 0xFF);
    }

    /**
     * Writes the format readUTF reads: a two-byte big-endian byte count, then modified UTF-8. The
     * first pass sizes the output, so an over-long string throws before anything is written, and
     * the second pass fills one array that goes out in a single write.
     */
    public void writeUTF(String str) throws IOException
    {
        int strlen = str.length();
        int encodedstrlen = 0;
        byte[] utfbuf;
        char[] chartobyte = new char[strlen];
        int utfbuf_count = 0;

        int c;
        str.getChars(0, strlen, chartobyte, 0);
        for (int i = 0; i < strlen; i++)
        {
            c = (int) chartobyte[i];
            // Char 0 falls outside 1 to 0x7F and takes the two-byte branch as C0 80, so the
            // encoded text has no zero byte.
            if ((c >= 0x0001) && (c <= 0x007F))
            {
                encodedstrlen++;
            }
            else if (c > 0x07FF)
            {
                encodedstrlen += 3;
            }
            else
            {
                encodedstrlen += 2;
            }
        }
        if (encodedstrlen > 65535)
            throw new UTFDataFormatException();
        utfbuf = new byte[encodedstrlen + 2];
        utfbuf[utfbuf_count++] = (byte) ((encodedstrlen >>> 8) & 0xFF);
        utfbuf[utfbuf_count++] = (byte) ((encodedstrlen >>> 0) & 0xFF);
        for (int i = 0; i < strlen; i++)
        {
            c = (int) chartobyte[i];
            if ((c >= 0x0001) && (c <= 0x007F))
            {
                utfbuf[utfbuf_count++] = (byte) c;
            }
            else if (c > 0x07FF)
            {
                utfbuf[utfbuf_count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                utfbuf[utfbuf_count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                utfbuf[utfbuf_count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
            }
            else
            {
                // Example: 0xE9 gives 0xC0 | 3 = C3 and 0x80 | 0x29 = A9, so that one char is
                // written as 00 02 C3 A9.
                utfbuf[utfbuf_count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                utfbuf[utfbuf_count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
            }
        }
        write(utfbuf);
    }

}
