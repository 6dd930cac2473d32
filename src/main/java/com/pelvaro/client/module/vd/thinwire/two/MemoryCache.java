package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.util.Marshall;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.ProtocolException;

/*
 * Handle based memory cache of protocol objects.
 */
final class MemoryCache {
    /*
     * Simple fixed size object based cache with a handle based access.
     * 
     * Objects are held in a serial buffer with a 4 byte length in front of each
     * object. The objects are retrieved using a handle which is effectively an
     * index into a hash-like table. This table contains the start offset into
     * the data buffer of the object with the requested handle.
     * 
     * The next handle to be allocated is stored so that when an object is
     * placed into the cache, its handle is used to put an index into the
     * table without any computation.
     */

    // Object type IDs
    public static final int ID_BITMAP = 1;
    public static final int ID_GLYPH = ID_BITMAP + 1;
    public static final int ID_RGB_PALETTE = ID_GLYPH + 1;
    public static final int ID_INDEX_PALETTE = ID_RGB_PALETTE + 1;
    public static final int ID_CLIPPING_REGION = ID_INDEX_PALETTE + 1;
    public static final int ID_LINE_STRIPS = ID_CLIPPING_REGION + 1;
    public static final int ID_LINE_SEGMENTS = ID_LINE_STRIPS + 1;

    /** Head entry handle - the index of the next entry. */
    private int headHandle;
    /** Exclusive index of the next free byte space in the data buffer. */
    private int headIndex;
    /** The exclusive index of the last free byte space previous to headIndex. */
    private int lastHeadIndex;
    /** Tail entry handle. */
    private int tailHandle;
    /** Index of the oldest cache entry to evict. */
    private int tailIndex;
    /** Lookup table used to map a handle to an offset in the buffer. */
    private int[] map;
    private int memoryCacheLength;
    private int memoryIndexMask;
    private int handleMask;
    private int maxObjectSize;
    private int minDiskObjectLength = 0;
    private ThinwireVirtualDriver driver;
    private CacheStream cacheStream;
    private byte[] dataStore;
    private DiskCache diskCache;
    private int hits = 0;
    private int misses = 0;

    private static final boolean PROFILE_CACHE = false;
    private static final int HEADER_SIZE = 4;

    private static final int EMPTY_EXPANDED_SLOT = -1;
    private static final int QUAD_MASK = 0xFFFFFFFC;
    private static final int EXPANDED_BITMAP_MASK = 0xFF;
    private int oldestExpandedIndex = 0;
    private int[] expandedMap;

    private SoftReference[] expandedBitmaps = new SoftReference[256];
    private int[] inverseExpandedMap = new int[256];

    MemoryCache() {
        cacheStream = new CacheStream();
    }

    /** Initialize memory cache. */
    final void initialize(int cachePower, int handlePower, int objectSize,
            int minDiskObjectLength, ThinwireVirtualDriver vd) {
        maxObjectSize = objectSize;
        this.minDiskObjectLength = minDiskObjectLength;
        driver = vd;

        /*
         * The data buffer is the cache length plus room for one maximally
         * sized object plus slop.
         */
        memoryCacheLength = 1 << cachePower;
        memoryIndexMask = memoryCacheLength - 1;
        int handleMapLength = 1 << handlePower;
        handleMask = handleMapLength - 1;
        int dataLength = memoryCacheLength + maxObjectSize + 100;

        dataStore = new byte[dataLength];
        map = new int[handleMapLength];
        tailIndex = 0;
        headIndex = 0;
        tailHandle = 0;
        headHandle = 0;
        if (diskCache != null)
            diskCache.initialize(maxObjectSize + 12);

        initExpandedCache(handleMapLength);
    }

    /** @return index of the header of the entry with the given handle. */
    private int locateHeader(int handle) {
        return map[handle & handleMask] & memoryIndexMask;
    }

    private int getObjectSize(int index) {
        return Marshall.readInt4(dataStore, index);
    }

    /**
     * Allocate a new head entry with a header holding targetSize.
     * 
     * @return index of the data of the new entry
     */
    private int newCacheEntry(int targetSize) {
        // align the entry to 4 bytes
        int idx = (headIndex + 3) & QUAD_MASK;
        int handleMapIndex = headHandle++ & handleMask;

        map[handleMapIndex] = idx;

        evictExpandedBitmap(handleMapIndex);

        lastHeadIndex = headIndex;
        headIndex = idx + HEADER_SIZE + targetSize;

        // we should have room in the buffer to write a valid 4 byte header
        return Marshall.writeInt4(dataStore, memoryIndexMask & idx, targetSize);
    }

    private void undoNewCacheEntry() {
        headHandle--;
        headIndex = lastHeadIndex;
    }

    private void objectComplete(int size) {
        if (diskCache != null && size >= minDiskObjectLength) {
            diskCache.updateEarliness();
            driver.completeObjectRead();
        }
    }

    void newObject(TwTwoReadStream input, boolean complete)
            throws IOException {
        int size = input.readVarUInt();

        if (size > maxObjectSize) {
            input.skipBytes(size);
            throw new ProtocolException(
                    "Object size far too large for me to cope with!");
        }

        int idx = newCacheEntry(size);
        input.readBytes(dataStore, idx, size);

        if (complete)
            objectComplete(size);
    }

    void extendObject(TwTwoReadStream input, boolean complete)
            throws IOException {
        int read = input.readVarUInt();
        // get the index of the last added object
        int oldIdx = locateHeader(headHandle - 1);
        // the new idx will always be contiguous because it will simply be at
        // headIndex
        int idx = headIndex & memoryIndexMask;

        int size = Marshall.readInt4(dataStore, oldIdx) + read;

        if (size > maxObjectSize) {
            input.skipBytes(read);
            throw new ProtocolException(
                    "Object extra size far too large for me to cope with!");
        }
        headIndex += read;

        // unwrap the index if it wrapped past the buffer end
        if (idx < oldIdx)
            idx += memoryCacheLength;

        Marshall.writeInt4(dataStore, oldIdx, size);
        input.readBytes(dataStore, idx, read);

        if (complete)
            objectComplete(size);
    }

    /**
     * Delete N objects from tail, preserving those whose bit is set.
     */
    void purge(TwTwoReadStream input) throws IOException {
        int feh = 0, ms = 0;

        for (int j = input.readVarUInt(); j > 0; j--) {
            if (ms == 0) {
                feh = input.readUInt1();
                ms = 8;
            }

            if (0 != (feh & 1))
                preserve(tailHandle);
            else {
                int handleMapIndex = tailHandle & handleMask;
                evictExpandedBitmap(handleMapIndex);
            }
            ms--;
            feh >>>= 1;
            tailHandle++;
        }
    }

    /**
     * Copy the object with the given handle to a new entry at the head.
     */
    private void preserve(int handle) {
        int oldIndex = locateHeader(handle);
        int size = getObjectSize(oldIndex);
        int from = oldIndex + HEADER_SIZE;
        // new idx always at headIndex
        int toIndex = newCacheEntry(size);

        System.arraycopy(dataStore, from, dataStore, toIndex, size);
    }

    /**
     * Get a stream over a cached object.
     * 
     * @return the reused cache stream positioned on the object
     */
    TwTwoReadStream readObject(int handle) {
        int index = locateHeader(handle);
        int len = getObjectSize(index);
        int from = index + HEADER_SIZE;

        cacheStream.reset(dataStore, from, len);

        return cacheStream;
    }

    /** @return true if a disk cache has been installed OK. */
    boolean createDiskCache(String dir, int maxSize) {
        /* Don't contemplate using less than 100 maximally sized objects */
        if (maxSize < (maxObjectSize * 100))
            return false;
        DiskCache dc = new DiskCache(dir, maxSize);
        boolean ok = dc.isValid();

        if (ok)
            diskCache = dc;
        return ok;
    }

    /** Write the objects listed in the stream to the disk cache. */
    void writeDiskObjects(TwTwoReadStream input) throws IOException {
        if (diskCache != null) {
            int i = input.readUInt1();

            while (i > 0) {
                int handle = input.readUInt2();
                int hashLo = input.readInt4();
                int hashHi = input.readInt4();
                int index = locateHeader(handle);
                int size = getObjectSize(index);

                diskCache
                        .writeObject(hashLo, hashHi, dataStore, index + 4, size);
                i--;
            }
        }
    }

    void writeDiskCookies(TwTwoReadStream input) throws IOException {
        if (diskCache != null) {
            int i = input.readUInt1();

            while (i > 0) {
                int hashLo = input.readInt4();
                int type = input.readUInt1();

                diskCache.writeCookie(hashLo, type);
                i--;
            }
        }
    }

    /**
     * Attempt to read an object from the disk cache using the unique hash given
     * in the stream.
     * 
     * @return true if the object was read OK, false otherwise.
     */
    boolean readDiskObject(TwTwoReadStream input, WinstationDriver wd,
            ThinwireVirtualDriver vd) throws IOException {
        if (diskCache == null)
            return true;

        int size = input.readVarUInt();
        int hashLo = input.readInt4();
        int hashHi = input.readInt4();

        if (size < 0 || size > maxObjectSize)
            throw new ProtocolException(
                    "Disk object size far too large for me to cope with!");

        int index = newCacheEntry(size);

        boolean ok = diskCache.readObject(hashLo, hashHi, dataStore, index,
                size, wd);

        if (ok) {
            diskCache.updateEarliness();
        } else {
            undoNewCacheEntry();
            vd.divert(diskCache.getDirectory(), size, hashLo, hashHi);
        }
        return ok;
    }

    void pollDiskCache(WinstationDriver wd) throws IOException {
        if (diskCache != null)
            diskCache.poll(wd);
    }

    // *******************************************************************************
    /**
     * The following methods deal with a separate cache of expanded bitmap data.
     * Expanded bitmaps are held through soft references so that space can be
     * released in the case of memory shortage.
     */
    // *******************************************************************************

    /**
     * Put the expanded version of bitmap b into the cache. Any old bitmap that
     * was stored at the same location will have been evicted and disposed.
     */
    final void cacheExpandedBitmap(int cacheIndex, Bitmap b) {
        int index = cacheIndex & handleMask;
        cacheBitmap(index, b);
    }

    /**
     * Get expanded version of bitmap - should all be in memory, if possible.
     * 
     * @return null if no expanded version
     */
    final Bitmap getExpandedBitmap(int cacheIndex) {
        int index = cacheIndex & handleMask;
        return getBitmapFromCache(index);
    }

    /** Initialise a cache for expanded bitmaps. */
    protected final void initExpandedCache(int size) {
        expandedMap = new int[size];
        int i;
        for (i = 0; i < expandedMap.length; i++)
            expandedMap[i] = EMPTY_EXPANDED_SLOT;

        for (i = 0; i < inverseExpandedMap.length; i++) {
            inverseExpandedMap[i] = EMPTY_EXPANDED_SLOT;
            SoftReference bmsr = expandedBitmaps[i];

            if (bmsr != null) {
                Bitmap bm = (Bitmap) bmsr.get();
                if (bm != null)
                    bm.release();
                expandedBitmaps[i] = null;
            }
        }
    }

    /**
     * Put a bitmap into a caching slot specified by an index into the expanded
     * map.
     */
    private final void cacheBitmap(int index, Bitmap newBm) {
        int expandedCacheIndex = expandedMap[index];

        if (expandedCacheIndex == EMPTY_EXPANDED_SLOT) {
            // displace the oldest expanded bitmap
            SoftReference bmsr = expandedBitmaps[oldestExpandedIndex];

            if (bmsr != null) {
                Bitmap oldBm = (Bitmap) bmsr.get();
                int oldHandle = inverseExpandedMap[oldestExpandedIndex];

                // invalidate its entry in expanded map table
                expandedMap[oldHandle] = EMPTY_EXPANDED_SLOT;
                if (oldBm != null)
                    oldBm.release();
            }
            expandedBitmaps[oldestExpandedIndex] = new SoftReference(newBm);
            // provide mapping from handle index to slot (for getBitmapFromCache)
            expandedMap[index] = oldestExpandedIndex;
            // provide mapping from slot to handle index (for cacheBitmap)
            inverseExpandedMap[oldestExpandedIndex] = index;
            // advance our index
            oldestExpandedIndex = (oldestExpandedIndex + 1)
                    & EXPANDED_BITMAP_MASK;
        }
    }

    /** Get a cached, expanded bitmap. */
    private final Bitmap getBitmapFromCache(int handleIndex) {
        Bitmap bitmap;
        /*
         * Lookup index from the handle index so we can get the expanded
         * bitmap...
         */
        int expandedCacheIndex = expandedMap[handleIndex];

        if (expandedCacheIndex == EMPTY_EXPANDED_SLOT)
            bitmap = null;
        else {
            bitmap = (Bitmap) expandedBitmaps[expandedCacheIndex].get();
            if (bitmap == null) {
                // underlying softref is empty, cache not valid for that bitmap
                expandedBitmaps[expandedCacheIndex] = null;
                expandedMap[handleIndex] = EMPTY_EXPANDED_SLOT;
            }
        }
        return bitmap;
    }

    /** Release any cached, expanded version of an evicted entry. */
    private final void evictExpandedBitmap(int handleIndex) {
        int expandedCacheIndex = expandedMap[handleIndex];
        if (expandedCacheIndex != EMPTY_EXPANDED_SLOT) {
            SoftReference bmsr = expandedBitmaps[expandedCacheIndex];
            if (bmsr != null) {
                Bitmap bm = (Bitmap) bmsr.get();
                inverseExpandedMap[expandedCacheIndex] = EMPTY_EXPANDED_SLOT;
                expandedMap[handleIndex] = EMPTY_EXPANDED_SLOT;
                if (bm != null)
                    bm.release();
                expandedBitmaps[expandedCacheIndex] = null;
            }
        }
    }
}
