package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoReadStream;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

/**
 * Base class for decoded bitmaps. Subclasses recycle instances through a Vector of Stacks, indexed
 * by pixel count shifted right by a partition power.
 */
public abstract class Bitmap {

    /** direct color bitmap type */
    public static final int UNPALETTED = 0;
    /** rgb paletted type */
    public static final int RGB_PALETTED = 1;
    /** indexed type */
    public static final int INDEXED = 2;
    /** indexed palette type */
    public static final int INDEX_PALETTED = 3;
    /** Palette control flag */
    public static final int PALETTE_CTRL_FLAG = 1 << 0;
    /** Clipping rectangles control flag */
    public static final int CLIP_CTRL_FLAG = 1 << 1;
    /** OSS Overlay control flag */
    public static final int OSS_CTRL_FLAG = 1 << 2;
    /**
     * Bit 16, above the three control flags in the low bits.
     */
    public static final int SPEEDBROWSE_CODEC = 1 << 16;

    /** maximum number of stored bitmaps per client in each partition */
    private static final int STOCK_PER_CLIENT = 2;

    /**
     * -1 matches none of the four type constants. Until setType runs, isDeep is false and toString
     * reports an unknown type.
     */
    private int type = -1; // indicate that type has not been set yet
    private int width;
    private int lineSkip;
    private int height;

    /**
     * @param width the width of this bitmap.
     * @param height the height of this bitmap.
     */
    protected Bitmap(int width, int height) {
        this.width = width;
        // The line skip starts equal to the width, so rows are packed with no padding until
        // setLineSkip changes it.
        this.lineSkip = width;
        this.height = height;
    }

    /**
     * @return the width of this bitmap.
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height of this bitmap.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get the number of pixels between horizontal lines in
     * the bitmap.
     */
    public int getLineSkip() {
        return lineSkip;
    }

    /**
     * @return true if this is a direct color bitmap, as opposed to a packed
     * indexed bitmap.
     */
    public final boolean isDeep() {
        return type == UNPALETTED;
    }

    protected void resize(int width, int height) {
        this.width = width;
        // Resizing also resets the line skip to the width, dropping any value set earlier by
        // setLineSkip.
        this.lineSkip = width;
        this.height = height;
    }

    protected void setLineSkip(int lineSkip) {
        this.lineSkip = lineSkip;
    }

    protected void setType(int type) {
        this.type = type;
    }

    /**
     * Palette setters are no-ops by default; subclasses that need a palette
     * for raster operations may override them.
     */
    public void setPalette(byte[] palette) {
    }

    public void setPalette(int[] palette) {
    }

    public int getType() {
        return type;
    }

    /**
     * @return an instance of a subclass of <code>Bitmap</code>
     */
    public static Bitmap make(TwTwoReadStream stream, int bitmapControl, int width, int height)
            throws IOException {
        // The low four bits are the format and the bits above are the codec. For example, 0x23
        // gives codec 2 and format 3.
        int codec = bitmapControl >>> 4;
        int format = bitmapControl & 15;
        return BitmapDecoder.hasBytePixels(format) ?
                IndexBitmap.make(width, height, stream, format, codec) :
                DirectBitmap.make(width, height, stream, format, codec);
    }


    /**
     * Static helper method to obtain a bitmap that already exists in storage.
     *
     * @return instance of Bitmap if one was found in storage, else null
     */
    protected static Bitmap grab(int width, int height, int partitionPower, Vector stock) {

        // Partition index for the requested size. For example, 100x50 = 5000 pixels with partition
        // power 8 gives index 19.
        int index = (width * height) >> partitionPower;

        Bitmap bitmap = null;
        boolean found = false;
        synchronized (stock) {
            if (index >= stock.size()) {
                // Grows the vector so elementAt(index) is in range; the new slots are null.
                stock.setSize(index + 1);
            }
            Stack partitionStack = (Stack) stock.elementAt(index);
            if (partitionStack != null && !partitionStack.empty()) {
                found = true;
            }
            int indexBound = stock.size();
            // When the exact partition is empty, larger partitions are searched. A partition spans
            // 2^partitionPower pixel counts, so a stored bitmap can still be smaller than
            // requested, and the subclass resize must handle growth.
            while (!found && (++index < indexBound)) {
                partitionStack = (Stack) stock.elementAt(index);
                if (partitionStack != null && !partitionStack.empty()) {
                    found = true;
                }
            }

            // retrieve from storage
            if (found) {
                bitmap = (Bitmap) partitionStack.pop();
                // Sets the requested dimensions and resets the line skip on the recycled instance.
                bitmap.resize(width, height);
            }
            // Null when no partition at or above the index holds a stored bitmap.
            return bitmap;
        }
    }

    /**
     * Give back this instance to storage.
     */
    protected void release(int size, int partitionPower, Vector stock, int noClients) {

        // The caller's size picks the partition, so a bitmap is stored by its capacity, not by its
        // current dimensions.
        int index = size >> partitionPower;

        synchronized (stock) {
            if (index >= stock.size()) {
                stock.setSize(index + 1);
            }

            Stack partitionStack = (Stack) stock.elementAt(index);
            if (partitionStack == null) {
                partitionStack = new Stack();
                stock.setElementAt(partitionStack, index);
            }

            // don't put more than STOCK_PER_CLIENT for each client into storage
            if (partitionStack.size() < noClients * STOCK_PER_CLIENT) {
                // When noClients is zero or less the limit is zero and nothing is stored.
                partitionStack.push(this);
            }
        }
    }

    /**
     * Pops entries until every partition is within the current per-client limit. This is called
     * after the client count drops.
     */
    protected static void reduceStock(Vector stock, int noClients) {

        int limit = noClients * STOCK_PER_CLIENT;

        synchronized (stock) {
            for (int i = 0; i < stock.size(); i++) {
                Stack partitionStack = (Stack) stock.elementAt(i);
                if (partitionStack != null) {
                    while (partitionStack.size() > limit) {
                        partitionStack.pop();
                    }
                }
            }
        }
    }

    /**
     * Return a quick and dirty textual representation of this instance.
     */
    public String toString() {
        String sort;
        switch (type) {
        case UNPALETTED:
            sort = " (direct)";
            break;
        case RGB_PALETTED:
            sort = " (deep palette)";
            break;
        case INDEXED:
            sort = " (indexed)";
            break;
        case INDEX_PALETTED:
            sort = " (shallow palette)";
            break;
        default:
            sort = " (unknown type)";
            break;
        }

        // For example "Bitmap[640x480] (direct)".
        return "Bitmap[" + width + "x" + height + "]" + sort;
    }

    public abstract void decorateBitmap(int rop3code);

    public abstract Bitmap getPixels(CtxRectangle rectangle);

    public abstract void release();
}
