package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoReadStream;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Vector;

/**
 * Direct-color bitmap with one int per pixel, recycled through a static stock partitioned by pixel
 * count shifted right by 8.
 */
public class DirectBitmap extends Bitmap {

    /** shift applied to the pixel count to select a storage partition */
    private static final int stockPartitionPower = 8;

    /** cached storage of instances for recycling */
    private static final Vector stock = new Vector();

    /** current number of clients */
    private static int noClients = 0;

    /** color pixel values */
    protected int[] pixels;

    // The following two fields can be used to cache an IndexBitmap representation of this bitmap.
    private IndexBitmap cachedIndexBitmap = null;
    /**
     * The cached index bitmap is valid only for this exact ColorMap instance, compared by
     * identity.
     */
    private ColorMap cachedIndexBitmapColorMap = null;

    /**
     * @param width the width of this bitmap.
     * @param height the height of this bitmap.
     */
    protected DirectBitmap(int width, int height) {
        super(width, height);
        setType(UNPALETTED);
    }

    protected void resize(int width, int height) {
        super.resize(width, height);
        int size = width*height;
        // The existing array is kept when large enough, so pixels.length can exceed width *
        // height. release files the bitmap under that length.
        if (pixels.length < size) {
            pixels = null;
            pixels = createPixels(width, height);
        }
    }

    /**
     * To be overridden by specific subclasses responsible for
     * creating a pixel array that matches the subclass's data format.
     *
     * @return the pixel array
     */
    protected int[] createPixels(int width, int height) {
        return new int[width * height];
    }


    /**
     * Get a new instance, either from storage or create new if none in storage.
     */
    public static DirectBitmap make(int width, int height) {

        // A recycled bitmap can carry an array longer than width * height.
        DirectBitmap bitmap = (DirectBitmap) grab(width, height, stockPartitionPower, stock);

        // if no instance in storage, then create a new one
        if (bitmap == null) {
            bitmap = new DirectBitmap(width, height);
            // The constructor leaves pixels null and it is set here. resize dereferences pixels,
            // so it must not run before this.
            bitmap.pixels = bitmap.createPixels(width, height);
        }

        return bitmap;
    }


    static final DirectBitmap make(int width, int height, TwTwoReadStream stream,
                                   int format, int codec) throws IOException {
        DirectBitmap b;

        switch (codec) {
        case 0: // null codec
            b = make(width, height);
            // Codec is bitmapControl >>> 4 from Bitmap.make; for example, 0x10 selects codec 1.
            BitmapDecoder.expandNullBitmap(format, width, height, stream, b.pixels);
            break;
        case 1: // 2D RLE codec
            b = make(width, height);
            BitmapDecoder.rleDecompress2D(format, width, height, stream, b.pixels);
            break;
        case 2: // photographic RLE codec
            b = make(width, height);
            BitmapDecoder.rleDecompressPhotographic(format, width, height, stream, b.pixels);
            break;
        case 3: // JPEG codec
            // Width and height are not passed to the JPEG decoder, and this path does not go
            // through the stock.
            b = (DirectBitmap) BitmapDecoder.decompressJpeg(format, stream);
            break;
        default:
            throw new ProtocolException("TW2 protocol error - invalid codec type");
        }
        return b;
    }

    public void decorateBitmap(int rop3code) {
        // no-op for direct color bitmaps -- method is here for use on
        // platforms that can support these bitmaps and indexed
        // bitmaps in the same way.
    }

    public static final DirectBitmap make(int width, int height, int[] pixels) {
        // Wraps the caller's array directly instead of taking an instance from the stock.
        DirectBitmap bitmap = new DirectBitmap(width, height);
        bitmap.pixels = pixels;
        return bitmap;
    }

    /**
     * Put this instance back into storage.
     */
    public void release() {
        // The cache is dropped so a recycled instance never hands back index pixels from its
        // earlier contents.
        cachedIndexBitmap = null;
        cachedIndexBitmapColorMap = null;
        release(pixels.length, stockPartitionPower, stock, noClients);
    }

    public static void addClient() {
        // Each client raises the per-partition storage limit by STOCK_PER_CLIENT.
        noClients++;
    }

    public static void removeClient() {
        noClients--;
        // Trims the stock to the lowered limit right away.
        reduceStock(stock, noClients);
    }

    /**
     * Get rectangular portion of pixels from this bitmap in a new object.
     *
     * @param r rectangle to be extracted, relative to origin of this bitmap
     * @return new bitmap object
     * @throws IllegalArgumentException if rectangle is not within bounds of this bitmap
     */
    public Bitmap getPixels(CtxRectangle r) {
        // For example, on a 10x10 bitmap a rectangle with x=5 and width=6 ends at 11 and throws.
        if (r.x < 0 || r.y < 0 || (r.x + r.width) > getWidth() || (r.y + r.height) > getHeight()) {
            throw new IllegalArgumentException();
        }
        DirectBitmap bits = make(r.width, r.height);
        int lineSkip = getLineSkip();
        // Source rows advance by the line skip, while destination rows are packed at r.width.
        int offset = r.x + r.y * lineSkip;
        for (int i = 0; i < r.height; i++) {
            System.arraycopy(pixels, offset, bits.pixels, r.width * i, r.width);
            offset += lineSkip;
        }
        return bits;
    }

    /**
     * Get an index-color bitmap.
     *
     * @param cm the ColorMap used to convert RGB pixels to indexed pixels
     * @return an IndexBitmap
     */
    public IndexBitmap getIndexBitmap(ColorMap cm) {
        // Rebuilt only when nothing is cached or the ColorMap differs; changes to pixels after
        // caching do not trigger a rebuild.
        if ((cachedIndexBitmap == null) ||
                (cachedIndexBitmapColorMap != cm)) {
            // The cache is missed.
            cachedIndexBitmap = IndexBitmap.make(getWidth(), getHeight());
            cachedIndexBitmapColorMap = cm;
            cm.nearestMatch(pixels, cachedIndexBitmap.pixels, getWidth(), getHeight());
        }
        return cachedIndexBitmap;
    }
}
