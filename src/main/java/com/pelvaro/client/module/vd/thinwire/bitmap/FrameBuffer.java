package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.graphics.CtxRectangle;

import java.io.PrintStream;

/**
 * <code>FrameBuffer</code> objects are used to manipulate pixels in an
 * output buffer.
 *
 * @see Bitmap
 * @see DirectBitmap
 * @see IndexBitmap
 */
public interface FrameBuffer {

    /**
     * 0x00, 0xCC, 0xF0 and 0xFF are the usual rop3 codes for black, source copy, pattern copy and
     * white.
     */
    public static final byte BLACK_ROP = 0x00;      // 0
    public static final byte INVERT_ROP = 0x55;     // ~S
    public static final byte SRC_ROP2 = 0x0C;       // P & ~S     (P & [~S])
    /**
     * 0xF0 exceeds Byte.MAX_VALUE and is stored as -16, so compare against these byte constants,
     * not against int literals such as 0xF0.
     */
    public static final byte PEN_ROP = (byte) 0xF0; // P
    public static final byte SRC_ROP = (byte) 0xCC; // S
    public static final byte WHITE_ROP = (byte) 0xFF;   // 0xFF


    /**
     * @return the internal pixel representation, for code paths that need to write directly to those pixels.
     */
    public int[] getBasePixels();

    /**
     * Copy a rectangular area of pixels.
     *
     * @param x1 the upper left X-coordinate of the first point
     * @param y1 the upper left Y-coordinate of the first point
     * @param width the width of the area to be copied
     * @param height the height of the area to be copied
     * @param x2 the upper left X-coordinate of the second point
     * @param y2 the upper left Y-coordinate of the second point
     */
    public void copyPixels(int x1, int y1, int width, int height, int x2, int y2);

    /**
     * Return a bitmap with the pixels from an area of screen.
     *
     * @param rectangle a rectangle defining the screen area
     * @return a bitmap containing the pixels
     */
    public Bitmap getPixels(CtxRectangle rectangle);

    /**
     * @return true if this is a direct color framebuffer.
     */
    public boolean isDeep();

    /**
     * Save rectangular pixels to memory buffer.
     * Insert the pixels into the provided buffer, returning the number of bytes consumed.
     *
     * @param x the upper-left x-coordinate of rectangle
     * @param y the upper-left y-coordinate of rectangle
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     * @param buffer where the pixels will be stored
     * @param offset the starting offset into the provided buffer
     * @return the number of bytes stored in the buffer
     */

    public int savePixels(int x, int y, int width, int height, byte[] buffer, int offset);

    /**
     * Restore rectangular pixels from memory buffer.
     *
     * @param x the upper-left x-coordinate of rectangle
     * @param y the upper-left y-coordinate of rectangle
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     * @param buffer where the pixels will be retrieved
     * @param offset the starting offset into the provided buffer
     */
    public void restorePixels(int x, int y, int width, int height, byte[] buffer, int offset);


    /**
     * Draw a line.
     *
     * @param loc a point to be used for location for this vector
     * @param pen the pen color
     * @param rop2 the rop2 code
     */
    public void drawLineInternal(int loc, int pen, int rop2);
    
    /**
     * Draw directly into the frame buffer using the specified rop3 code.
     *
     * @param rop3 rop3 code to indicate how pixels are to be merged
     * @param x the upper-left x-coordinate of the target rectangle
     * @param y the upper-left y-coordinate of the target rectangle
     * @param width the width of the target rectangle
     * @param height the height of the target rectangle
     */
    public void rop3pixels(byte rop3, int x, int y, int width, int height);

    /**
     * Draw pixels in framebuffer to a new location in the frame buffer.
     *
     * @param rop3 rop3 code to indicate how pixels are to be merged
     * @param x1 the upper-left x-coordinate of rectangle to be copied, absolutely positioned on the screen
     * @param y1 the upper-left y-coordinate of rectangle to be copied, absolutely positioned on the screen
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     * @param x2 the upper-left x-coordinate of where the rectangle will be placed
     * @param y2 the upper-left y-coordinate of where the rectangle will be placed
     */
    public void rop3pixels(byte rop3, int x1, int y1, int width, int height, int x2, int y2);

    /**
     * Draw a bitmap to this framebuffer location, using specified rop3 code.
     *
     * @param rop3 rop3 code to indicate how pixels are to be merged
     * @param x the upper-left x-coordinate of target rectangle
     * @param y the upper-left y-coordinate of target rectangle
     * @param width the width of the target to receive the pixels
     * @param height the height of the target to receive the pixels
     * @param pixels the bitmap pixels to be merged into the framebuffer
     * @param xpixel the upper-left x-coordinate of the pixels area to be used
     * @param ypixel the upper-left y-coordinate of the pixels area to be used
     */
    public void rop3pixels(byte rop3, int x, int y, int width, int height, Bitmap pixels, int xpixel, int ypixel);

    /**
     * Draw some transparent glyphs.
     *
     * @param x the x-coordinate where the glyph is drawn
     * @param y the y-coordinate where the glyph is drawn
     * @param width the width of the glyph
     * @param height the height of the glyph
     * @param fontRasterData reference to imageBytes array
     * @param offset offset into imageBytes array where glyph image begins
     */
    public void glyphBltTransparent(int x, int y, int width, int height, byte[] fontRasterData, int offset);

    /**
     * Draw some transparent glyphs.
     *
     * @param x the x-coordinate where the glyphs are drawn
     * @param y the y-coordinate where the glyphs are drawn
     * @param width the width including all screen glyphs
     * @param height the height including all screen glyphs
     * @param fontRasterData reference to imageBytes array
     * @param offset offset into imageBytes array where glyph image begins
     * @param rect the rectangle of the actual glyph to be drawn
     */
    public void glyphBltTransparent(final int x, final int y, final int width, final int height,
                                    final byte[] fontRasterData, final int offset, CtxRectangle rect);

    /**
     * Fill rectangle with current pen color.
     *
     * @param x the upper-left x-coordinate of the rectangle
     * @param y the upper-left y-coordinate of the rectangle
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     */
    public void fill(int x, int y, int width, int height);

    /**
     * Sends a dirty rectangle to be updated on a physical device.  This
     * method should be called to ensure modifications to this framebuffer
     * are reflected in the device's display.
     */
    public void flush();

    /**
     * Indicate that new pixels are available in the given area.
     *
     * @param x the upper-left x-coordinate of the area
     * @param y the upper-left y-coordinate of the area
     * @param width the width of the area
     * @param height the height of the area
     */
    public void newPixels(int x, int y, int width, int height);

    /**
     * Set each color entry in the frame buffer's color map.
     *
     * @param index color map index
     * @param color color to be set
     */
    public void setPaletteEntry(int index, int color);

    /**
     * Reads back a color map entry by the same index used with setPaletteEntry.
     */
    public int getPaletteEntry(int index);

    /**
     * Return an ARGB bitmap representing the displayed pixels.
     *
     * @return an argb bitmap representing the rendered pixels
     */
    public Bitmap asBitmap();

    /**
     * Writes diagnostic statistics to the given stream.
     */
    public void dumpStats(PrintStream out);

    public int getWidth();

    public int getHeight();

    /**
     * Row stride in pixels, as in Bitmap.getLineSkip.
     */
    public int getLineSkip();

    /**
     * The base ColorModel returns each pixel unchanged as RGB.
     */
    public ColorModel getTranslationColorModel();

    public void setRefreshRate(int refreshRate);

    public void close();

    /**
     * Draw a bitmap stretched from a source rectangle to a destination rectangle.
     *
     * @param bmp the source bitmap
     * @param src the source rectangle
     * @param dst the destination rectangle
     * @param opt an additional rectangle
     */
    public void stretchBits(Bitmap bmp, CtxRectangle src, CtxRectangle dst, CtxRectangle opt);
}
