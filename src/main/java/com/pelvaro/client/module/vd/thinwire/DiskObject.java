/*
 * Represents one cached object as a file in a cache directory. The 20-character file name carries
 * the object's key (hiKey, loKey, associated) and its earliness and reusage attributes. The file
 * holds a 12-byte header (data length and a millisecond timestamp) followed by the data. An object
 * is either created, when the data or cookie constructor writes the file at once, or rebuilt from
 * a directory listing, when the name is decoded and the header is checked against the file size.
 * The write and read methods set CORRUPT before I/O and clear it only on success, and they lock on
 * the interned base name, so instances with the same key share one lock object. Orders for the
 * cache table are derived from the attributes by calculateOrders and cached until it runs again.
 */
package com.pelvaro.client.module.vd.thinwire;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DiskObject
{
    /**
     * Header layout: a 4-byte int holding the data length, then an 8-byte long timestamp, so data
     * starts at byte 12.
     */
    public static final int HEADER_SIZE = 12;

    /**
     * Type letter at position 17 of the file name marking a data file; both cases are accepted
     * when names are read.
     */
    private static final char TW2_CHAR = 'B', TW2_LOWERCASE = 'b';

    /**
     * Type letter marking a cookie file, whose file holds only a header with length 0.
     */
    private static final char COOKIE_CHAR = 'A', COOKIE_LOWERCASE = 'a';

    /**
     * Bits of status; they combine, e.g. CREATED_THIS_SESSION | CORRUPT = 0x88 after a failed
     * write of a new object.
     */
    private static final int READ_ONLY = 0x04, CREATED_THIS_SESSION = 0x08, HAS_APPEARED = 0x10,
            HAS_DISAPPEARED = 0x20, CORRUPT = 0x80;

    /**
     * attributes packs earliness in bits 0-4, reusage in bits 5-9 and time in bits 10-14, so each
     * field holds 0..31.
     */
    private static final int REUSAGE_MASK = 0x3e0, TIME_MASK = 0x7c00;

    private static final int REUSAGE_SHIFT = 5, TIME_SHIFT = 10;

    /**
     * BASE_MASK covers earliness and reusage, the only part written into the file name;
     * ACCESS_OFFSET is where the timestamp starts in the header.
     */
    private static final int BASE_MASK = 0x3ff, EARLINESS_MASK = 0x1f, ACCESS_OFFSET = 4;

    /**
     * flags that indicate various file states: read-only, deleted, created/seen this session, corrupted
     */
    private int status;

    /**
     * contains the object's usage information in bit-fields: earliness, reusage, time (last used)
     */
    private int attributes;

    /**
     * calculated order numbers for use with the cache table
     */
    private int keepOrder, sendOrder;

    /**
     * key code and length
     */
    private int hiKey, loKey, associated, length, fuzzyKey;

    /**
     * abstract representation of the file
     */
    private File file;

    /**
     * name of the file
     */
    private String baseName;

    /**
     * Base name plus '.', the type letter and two base-32 attribute digits, e.g.
     * "0000001000001005.B23".
     */
    private String fullName;

    /**
     * flags for the expected type of file (i.e.: contains valid data or not)
     */
    private boolean tw2, cookie, unknown;

    /**
     * Zero padding indexed by how many digits a base-32 number lacks; encode picks prefix[maxLen -
     * digits].
     */
    private static String[] prefix = { "", "0", "00", "000", "0000", "00000", "000000" };

    /**
     * Creates a data file on disk holding the given object data, preceded by a header.
     */
    public DiskObject(File path, String baseFilename, int earliness, int reusage, int time, byte[] data, int offset,
            int size)
    {
        length = 0;
        // Nothing masks the inputs, so each must be 0..31; e.g. earliness 3, reusage 2, time 1
        // gives 3 + 64 + 1024 = 1091.
        attributes = earliness | (reusage << REUSAGE_SHIFT) | (time << TIME_SHIFT);
        cookie = false;
        unknown = false;
        tw2 = true;
        status |= CREATED_THIS_SESSION;

        // Interning makes every object with the same base name share one String, which the disk
        // methods lock on.
        baseName = baseFilename.intern();
        // Recovers hiKey, loKey and associated from the name; if it is not base-32, tw2 turns
        // false and writeObject below writes nothing.
        decodeBaseName();
        StringBuffer buff = new StringBuffer(20);
        buff.append(baseName);
        // Only the low 10 bits of attributes go into the name: 1091 & 0x3ff = 67, written as "23",
        // giving ".B23".
        fullName = encodeExtension(buff, fileTypeChar(), attributes);
        file = new File(path, fullName);
        // Writes the header and data; any failure leaves CORRUPT set.
        writeObject(data, offset, size);
    }

    /**
     * Creates a cookie file on disk.
     */
    public DiskObject(File path, String baseFilename, int earliness, int reusage, int time)
    {
        length = 0;
        attributes = earliness | (reusage << REUSAGE_SHIFT) | (time << TIME_SHIFT);
        cookie = true;
        unknown = false;
        tw2 = false;
        status |= CREATED_THIS_SESSION;

        baseName = baseFilename.intern();
        decodeBaseName();
        StringBuffer buff = new StringBuffer(20);
        buff.append(baseName);
        fullName = encodeExtension(buff, fileTypeChar(), attributes);
        file = new File(path, fullName);
        // Writes a header-only file; on success fuzzyKey becomes hiKey.
        writeCookie();
    }

    /**
     * Wraps a file already present in the cache directory.
     */
    public DiskObject(File path, String filename)
    {
        int dotIndex = filename.indexOf('.');
        // A second dot after the first marks the name abnormal; with one dot or none the second
        // search returns -1, which is not greater. baseName, fullName and file stay null in this
        // case.
        if (filename.indexOf('.', dotIndex + 1) > dotIndex)
        {
            //abnormal filename
            status |= CORRUPT;
            return;
        }
        // A name without a dot is kept as unrecognized rather than corrupt.
        if (dotIndex < 0)
        {
            unknown = true;
            tw2 = false;
            cookie = false;
            return;
        }
        baseName = filename.substring(0, dotIndex).intern();
        fullName = filename.intern();
        // Takes the type and attributes from the extension and the keys from the base name; a base
        // name that is not exactly 16 characters marks the object unknown.
        decodeFilename();
        if (((status & CORRUPT) == 0) && !unknown)
        {
            // Only recognized names get a File and a header check; testFile records its outcome in
            // status (CORRUPT, READ_ONLY or HAS_DISAPPEARED), so its return value is not needed
            // here.
            file = new File(path, fullName);
            testFile();
            // Marks objects found on disk rather than created; unsetAppeared clears it.
            status |= HAS_APPEARED;
        }
    }

    public void setExtension(String extension)
    {
        // The extension must be a type letter plus two base-32 digits, since decodeExtension reads
        // positions 17 to 19. Only fullName and the decoded fields change; the file field and the
        // disk file keep the old name.
        if (!fullName.endsWith(extension))
        {
            fullName = (baseName + '.' + extension).intern();
            decodeExtension();
        }
    }

    /**
     * changes the attributes of a cached object and reflects this change in the file name by renaming the file.
     */
    public void setAttributes(int earliness, int reusage, int time)
    {
        // changeAttributes always stores the new value and returns true when earliness and reusage
        // are unchanged; a change in time alone needs no rename because time is not in the name.
        if (!changeAttributes(earliness, reusage, time))
        {
            StringBuffer buff = new StringBuffer(20);
            buff.append(baseName);
            fullName = encodeExtension(buff, fileTypeChar(), attributes);
            // Renames within the same directory; file then points at the new name.
            File newFile = new File(file.getParent(), fullName);
            file.renameTo(newFile);
            file = newFile;
        }
    }

    /**
     * Called to test the data in the disk file for the object. Returns FALSE if the file is found to be corrupt.
     */
    private boolean testFile()
    {
        return cookie ? testCookie() : testTw2();
    }

    private boolean testCookie()
    {
        // Locking the interned base name keeps tests, writes, reads and deletes of the same key
        // from interleaving.
        synchronized (baseName)
        {
            if (file.exists())
            {
                FileInputStream fileIn = null;
                try
                {
                    fileIn = new FileInputStream(file);
                    // A 4-byte buffer is enough because only the length int is read.
                    BufferedInputStream buffIn = new BufferedInputStream(fileIn, HEADER_SIZE - 8);
                    DataInputStream dataIn = new DataInputStream(buffIn);
                    int len = dataIn.readInt();
                    // A valid cookie has a zero length field and exactly the 12 header bytes; a
                    // 20-byte file is corrupt even if its length reads 0.
                    if ((len != 0) || (file.length() != HEADER_SIZE)) status |= CORRUPT;
                    else if (!file.canWrite()) status |= READ_ONLY;
                }
                catch (NullPointerException npe)
                {
                }
                catch (IOException ioe)
                {
                    // Includes EOFException when the file is shorter than 4 bytes.
                    status |= CORRUPT;
                }
                finally
                {
                    if (fileIn != null) try
                    {
                        fileIn.close();
                    }
                    catch (IOException ioe)
                    {
                    }
                }
            }
            else
            {
                // A missing file is recorded as disappeared, not corrupt, so the method still
                // returns true.
                status |= HAS_DISAPPEARED;
            }
        }
        return (status & CORRUPT) == 0;
    }

    private synchronized boolean testTw2()
    {
        synchronized (baseName)
        {
            if (file.exists())
            {
                FileInputStream fileIn = null;
                try
                {
                    fileIn = new FileInputStream(file);
                    BufferedInputStream buffIn = new BufferedInputStream(fileIn, HEADER_SIZE - 8);
                    DataInputStream dataIn = new DataInputStream(buffIn);
                    int len = dataIn.readInt();
                    // The stored length must match the bytes after the header: a 112-byte file
                    // must say 100.
                    if (len != file.length() - HEADER_SIZE) status |= CORRUPT;
                    else if (length == 0)
                    {
                        // For an object decoded from a name, length is still 0, so it is taken
                        // from the header; e.g. hiKey 1, loKey 32, length 100 gives 1 ^ 32 ^ 100 =
                        // 69.
                        length = len;
                        fuzzyKey = hiKey ^ loKey ^ length;
                    }
                    else if (length != len) status |= CORRUPT;
                    // Read-only is checked even when the file is corrupt, unlike in testCookie.
                    if (!file.canWrite()) status |= READ_ONLY;
                }
                catch (NullPointerException npe)
                {
                }
                catch (IOException ioe)
                {
                    status |= CORRUPT;
                }
                finally
                {
                    if (fileIn != null) try
                    {
                        fileIn.close();
                    }
                    catch (IOException ioe)
                    {
                    }
                }
            }
            else
            {
                status |= HAS_DISAPPEARED;
            }
        }
        return (status & CORRUPT) == 0;
    }

    /**
     * Called when a Rewrite of the data in a file occurs.
     */
    public void writeObject(byte[] data, int offset, int size)
    {
        // Cookies and unrecognized objects have tw2 false, so nothing is written for them.
        if (tw2) writeTw2(data, offset, size);
    }

    private void writeHeader(DataOutputStream dataOut) throws IOException
    {
        // length must be set before this call; the timestamp written here is what accessTime later
        // returns.
        dataOut.writeInt(length);
        dataOut.writeLong(System.currentTimeMillis());
    }

    public void writeCookie()
    {
        FileOutputStream fileOut = null;
        synchronized (baseName)
        {
            // Set before opening, so any failure, including one while opening, leaves the object
            // corrupt; it is cleared only after the flush.
            status |= CORRUPT;
            try
            {
                // Opening with FileOutputStream truncates any existing file.
                fileOut = new FileOutputStream(file);
                BufferedOutputStream buffOut = new BufferedOutputStream(fileOut);
                DataOutputStream dataOut = new DataOutputStream(buffOut);
                writeHeader(dataOut);
                buffOut.flush();
                // A cookie has no length, so its fuzzy key is hiKey alone.
                fuzzyKey = hiKey;
                status &= ~CORRUPT;
            }
            catch (NullPointerException npe)
            {
            }
            catch (IOException ioe)
            {
            }
            finally
            {
                if (fileOut != null) try
                {
                    fileOut.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }

    /**
     * Called when a Rewrite of the data in a file occurs.
     */
    private synchronized void writeTw2(byte[] data, int offset, int size)
    {
        FileOutputStream fileOut = null;
        BufferedOutputStream buffOut = null;
        DataOutputStream dataOut = null;
        synchronized (baseName)
        {
            // Same pattern as writeCookie: corrupt until header and data are flushed.
            status |= CORRUPT;
            try
            {
                fileOut = new FileOutputStream(file);
                buffOut = new BufferedOutputStream(fileOut);
                dataOut = new DataOutputStream(buffOut);
                // Set before the header is written so that the header records size; it stays set
                // even if the write then fails.
                length = size;
                writeHeader(dataOut);
                dataOut.write(data, offset, size);
                buffOut.flush();
                // Recomputed after each rewrite because the length may have changed.
                fuzzyKey = hiKey ^ loKey ^ length;
                status &= ~CORRUPT;
            }
            catch (NullPointerException npe)
            {
            }
            catch (IOException ioe)
            {
            }
            finally
            {
                if (dataOut != null) try
                {
                    dataOut.close();
                }
                catch (IOException ioe)
                {
                }
                if (buffOut != null) try
                {
                    buffOut.close();
                }
                catch (IOException ioe)
                {
                }
                if (fileOut != null) try
                {
                    fileOut.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }

    /**
     * Called to read an object existing on disk into memory, the caller provides a pointer to a valid memory buffer
     * which is large enough to hold the object whose size is provided.
     */
    public boolean readObject(byte[] buffer, int offset)
    {
        // Only data files can be read; for cookies the result is false and the buffer is
        // untouched.
        return (!cookie && tw2) ? readTw2Object(buffer, offset) : false;
    }

    private synchronized boolean readTw2Object(byte[] buffer, int offset)
    {
        RandomAccessFile fileOut = null;
        FileInputStream fileIn = null;
        synchronized (baseName)
        {
            // Stays set unless both the read and the timestamp update succeed.
            status |= CORRUPT;
            try
            {
                fileIn = new FileInputStream(file);
                BufferedInputStream buffIn = new BufferedInputStream(fileIn, HEADER_SIZE);
                DataInputStream dataIn = new DataInputStream(buffIn);
                // Exactly length bytes are read after the header, so the buffer must hold length
                // bytes from offset; a shorter file throws EOFException and leaves CORRUPT set.
                dataIn.skipBytes(HEADER_SIZE);
                dataIn.readFully(buffer, offset, length);
                try
                {
                    // The input stream is closed before the same file is reopened for writing.
                    fileIn.close();
                    fileIn = null;
                }
                catch (IOException ioe)
                {
                }
                // "rw" opens the existing file without truncating it, so only the 8 timestamp
                // bytes at offset 4 are overwritten with the current time, recording this access.
                fileOut = new RandomAccessFile(file, "rw");
                fileOut.skipBytes(ACCESS_OFFSET);
                fileOut.writeLong(System.currentTimeMillis());
                status &= ~CORRUPT;
            }
            catch (NullPointerException npe)
            {
            }
            catch (IOException ioe)
            {
            }
            finally
            {
                if (fileIn != null) try
                {
                    fileIn.close();
                }
                catch (IOException ioe)
                {
                }
                if (fileOut != null) try
                {
                    fileOut.close();
                }
                catch (IOException ioe)
                {
                }
            }
            return (status & CORRUPT) == 0;
        }
    }

    /**
     * Called when a file deletion occurs.
     */
    public synchronized boolean delete()
    {
        // An object already marked disappeared counts as deleted without touching the disk.
        boolean gone = (status & HAS_DISAPPEARED) != 0;
        synchronized (baseName)
        {
            // Read-only files are not deleted, and the method then returns false.
            if (!gone && ((status & READ_ONLY) == 0))
            {
                gone = file.delete();
                if (gone) status |= HAS_DISAPPEARED;
            }
        }
        return gone;
    }

    public synchronized boolean isTw2()
    {
        return tw2;
    }

    public synchronized boolean isUnrecognized()
    {
        return unknown;
    }

    public boolean isCookie()
    {
        return cookie;
    }

    public boolean wasCreatedThisSession()
    {
        return (status & CREATED_THIS_SESSION) != 0;
    }

    public synchronized boolean hasAppeared()
    {
        return (status & HAS_APPEARED) != 0;
    }

    public synchronized void unsetAppeared()
    {
        status &= ~HAS_APPEARED;
    }

    public synchronized boolean hasDisappeared()
    {
        return (status & HAS_DISAPPEARED) != 0;
    }

    public synchronized void setDisappeared(boolean b)
    {
        if (b)
            status |= HAS_DISAPPEARED;
        else
            status &= ~HAS_DISAPPEARED;
    }

    public synchronized boolean isCorrupt()
    {
        return (status & CORRUPT) != 0;
    }

    public synchronized int earliness()
    {
        return attributes & EARLINESS_MASK;
    }

    public synchronized int reusage()
    {
        // E.g. attributes 1091 gives (1091 & 0x3e0) >>> 5 = 64 >>> 5 = 2.
        return (attributes & REUSAGE_MASK) >>> REUSAGE_SHIFT;
    }

    private synchronized int time()
    {
        // For objects decoded from a file name this is 0 until setTime, since the name carries no
        // time.
        return (attributes & TIME_MASK) >>> TIME_SHIFT;
    }

    public synchronized void setTime(int time)
    {
        // Replaces only bits 10-14; time must be 0..31, and no rename follows because time is not
        // in the name.
        attributes = (attributes & ~TIME_MASK) | (time << TIME_SHIFT);
    }

    private synchronized boolean changeAttributes(int earliness, int reusage, int time)
    {
        int newAttributes = earliness | (reusage << REUSAGE_SHIFT) | (time << TIME_SHIFT);
        // Compares only the bits written into the file name.
        boolean same = (newAttributes & BASE_MASK) == (attributes & BASE_MASK);
        attributes = newAttributes;
        return same;
    }

    public static int sendOrder(int earliness, int reusage, int time, boolean cookie)
    {
        // Weights earliness most (x8), then reusage (x4), time (x2) and cookie (+1); e.g. 3, 2, 1
        // for a data file gives 24 + 8 + 2 + 0 = 34. The terms overlap, so different inputs can
        // give the same order.
        return (reusage << 2) + (time << 1) + (earliness << 3) + (cookie ? 1 : 0);
    }

    public static int keepOrder(int earliness, int reusage, int time, boolean cookie)
    {
        // Weights earliness x1, reusage and time x2, cookie +1; the same inputs give 3 + 4 + 2 + 0
        // = 9.
        return earliness + (reusage << 1) + (time << 1) + (cookie ? 1 : 0);
    }

    public void calculateOrders()
    {
        int earliness = earliness();
        int reusage = reusage();
        int time = time();
        // The results are cached; keepOrder() and sendOrder() return old values until this runs
        // again after the attributes change.
        keepOrder = keepOrder(earliness, reusage, time, cookie);
        sendOrder = sendOrder(earliness, reusage, time, cookie);
    }

    public int keepOrder()
    {
        return keepOrder;
    }

    public int sendOrder()
    {
        return sendOrder;
    }

    public int associatedData()
    {
        return associated;
    }

    public File file()
    {
        return file;
    }

    public String baseName()
    {
        return baseName;
    }

    /**
     * Key derived from the object's key and length, used to check that the contents of the data file still match the
     * object it was generated from.
     */
    public int fuzzyKey()
    {
        return fuzzyKey;
    }

    public synchronized int size()
    {
        // 0 for cookies, and for name-decoded objects until testTw2 succeeds.
        return length;
    }

    public synchronized int fileSize()
    {
        // Includes the header, e.g. 100 data bytes give 112.
        return length + HEADER_SIZE;
    }

    /**
     * Called to get the time stamp from a DATA FILE on the local disk.
     */
    public synchronized long accessTime()
    {
        FileInputStream fileIn = null;
        // Stays -1 when the file cannot be read.
        long result = -1;
        try
        {
            fileIn = new FileInputStream(file);
            BufferedInputStream buffIn = new BufferedInputStream(fileIn, HEADER_SIZE);
            DataInputStream dataIn = new DataInputStream(buffIn);
            // Skips the 4-byte length to reach the timestamp; a file shorter than 12 bytes throws
            // EOFException, which sets CORRUPT.
            dataIn.skipBytes(ACCESS_OFFSET);
            result = dataIn.readLong();
        }
        catch (NullPointerException npe)
        {
        }
        catch (IOException ioe)
        {
            status |= CORRUPT;
        }
        finally
        {
            if (fileIn != null) try
            {
                fileIn.close();
            }
            catch (IOException ioe)
            {
            }
        }
        return result;
    }

    private static void encode(StringBuffer buff, long v, int maxLen)
    {
        // E.g. 32 gives "10", padded to 7 digits as "0000010"; the value must fit in maxLen digits
        // or the prefix index goes negative.
        String s = Long.toString(v, 32);
        buff.append(prefix[maxLen - s.length()]).append(s);
    }

    private static String encodeBaseName(StringBuffer buff, int hiKey, int loKey, int associated)
    {
        // Reading the key as an unsigned 32-bit value makes negative keys fit in 7 digits: -1
        // becomes 4294967295, written "3vvvvvv".
        encode(buff, hiKey & 0xffffffffL, 7);
        encode(buff, loKey & 0xffffffffL, 7);
        // Only the low byte of associated is kept, at most "7v".
        encode(buff, associated & 0xffL, 2);
        // Interned so the result is the same object that instances with this key lock on.
        return buff.toString().intern();
    }

    public static String baseNameFor(int hiKey, int loKey, int associated)
    {
        StringBuffer buff = new StringBuffer(16);
        return encodeBaseName(buff, hiKey, loKey, associated);
    }

    private static String encodeExtension(StringBuffer buff, char type, int attributes)
    {
        buff.append('.').append(type);
        // At most 1023, written "vv".
        encode(buff, attributes & 0x3ffL, 2);
        return buff.toString().intern();
    }

    private char fileTypeChar()
    {
        return (cookie ? COOKIE_CHAR : TW2_CHAR);
    }

    private static long decode(String s, int start, int count)
    {
        // Reads count characters as base-32; other characters throw NumberFormatException, and a
        // name that is too short makes substring throw.
        return Long.parseLong(s.substring(start, start + count), 32);
    }

    private void decodeBaseName()
    {
        try
        {
            // The cast keeps the low 32 bits, restoring negative keys: "3vvvvvv" gives 4294967295,
            // then -1.
            hiKey = (int) decode(baseName, 0, 7);
            loKey = (int) decode(baseName, 7, 7);
            associated = (int) decode(baseName, 14, 2);
        }
        catch (NumberFormatException e)
        {
            // Fields parsed before the failure keep their values.
            unknown = true;
            tw2 = false;
            cookie = false;
        }
    }

    public static boolean isCookieFileName(String name)
    {
        // Position 17 is the type letter right after the dot of a 16-character base name, so the
        // name must have at least 18 characters.
        switch (name.charAt(16 + 1))
        {
            case COOKIE_CHAR:
            case COOKIE_LOWERCASE:
                return true;
            default:
                return false;
        }
    }

    private void decodeExtension()
    {
        switch (fullName.charAt(16 + 1))
        {
            case COOKIE_CHAR:
            case COOKIE_LOWERCASE:
                cookie = true;
                tw2 = false;
                unknown = false;
                break;
            case TW2_CHAR:
            case TW2_LOWERCASE:
                tw2 = true;
                cookie = false;
                unknown = false;
                break;
            default:
                unknown = true;
                tw2 = false;
                cookie = false;
                // An unknown type returns before the digits are parsed, so attributes keep their
                // previous value.
                return;
        }
        // The two digits give earliness and reusage only; the time bits come out zero.
        attributes = (int) decode(fullName, 16 + 2, 2);
    }

    private void decodeFilename()
    {
        if (baseName.length() != 16)
        {
            unknown = true;
            tw2 = false;
            cookie = false;
        }
        else
        {
            // The extension is decoded first so that an unknown type skips key parsing.
            decodeExtension();
            if (!unknown)
            {
                decodeBaseName();
            }
        }
    }

    public static FilenameFilter filenameFilter()
    {
        return new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                boolean result = false;
                // Accepts only names shaped as 16 base-32 digits, '.', an A or B type letter in
                // either case, and two base-32 digits, e.g. "0000001000001005.B23".
                check: if (name.length() == 20 && name.charAt(16) == '.')
                {
                    switch (name.charAt(17))
                    {
                        case TW2_CHAR:
                        case TW2_LOWERCASE:
                        case COOKIE_CHAR:
                        case COOKIE_LOWERCASE:
                            /* check all the following characters are valid */
                            for (int i = 0; i < 16; i++)
                            {
                                // A non-digit leaves the labeled block with result still false.
                                if (Character.digit(name.charAt(i), 32) < 0) break check;
                            }
                            if (Character.digit(name.charAt(18), 32) >= 0 && Character.digit(name.charAt(19), 32) >= 0) result = true;
                    }
                }
                return result;
            }
        };
    }
}
