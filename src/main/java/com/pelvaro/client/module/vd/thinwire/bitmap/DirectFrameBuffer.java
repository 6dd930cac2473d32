/*
 * Holds a 32-bit-per-pixel frame buffer in an int array, where a pixel's offset is y * lineSkip +
 * x, and runs drawing operations on it. The operations are lines, solid and patterned fills,
 * transparent 1-bit glyphs, raster-op blits from itself or other bitmaps, nearest-neighbour
 * stretches, and saving and restoring blocks as RGB bytes. Pixels are combined through doROP3
 * (source, pattern, destination) or doROP2 (source, destination), and the raster-op codes that
 * reduce to a copy, fill or invert take faster paths. Indexed sources are translated through
 * ourPalette, which setOurPalette fills from the index colour model just before each indexed blit
 * or stretch; the model is put back afterwards. Brush patterns are read from the graphics
 * context's cache at the destination offset modulo the cache length. When a canvas was given, a
 * GridPainter shows the result, and copyPixels, fill and restorePixels report the rectangle they
 * touched to it through newPixels.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Platform;
import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.gui.ICACanvas;

import java.io.PrintStream;

final class DirectFrameBuffer extends DirectBitmap implements FrameBuffer {

    private final static boolean GRAPHICS_FILL  = false;

    /**
     * Chooses which of the two row-copy loops copyPixels uses; it is fixed for the life of the
     * instance by a platform check in the constructor.
     */
    private final boolean GRAPHICS_BLIT;
    
    private final static boolean GATHER_STATS = false;
    private final static boolean GATHER_TIMES = false;
    
    private final int[] ropStats = null;
    private final long[] ropTimes = null;
    
    private long startTime = 0;
    
    private final static int BLACK = 0;
    private final static int WHITE = -1;
    
    // fractional bits of precision for stretching
    private final static int FRACTIONAL_BITS = 16;
        
    /**
     * Static, so every frame buffer hands the same colour model to its GridPainter.
     */
    private final static ColorModel colorModel = new ColorModel();

    private GridPainter      gPainter;

    /**
     * Supplies the current line, text and fill colours, the line raster op and the brush pattern
     * cache that the drawing methods read.
     */
    private GraphicsContext  context;
    
    // used when translating indexed bitmaps
    private final int[]                  rgbPalette        = new int[256];
    /**
     * Built over rgbPalette; the blit and stretch code loads a source bitmap's palette into it and
     * restores the base palette or clears the alpha pixel once the operation ends.
     */
    private final CtxIndexColorModel      indexColorModel   = new CtxIndexColorModel(rgbPalette);
    
    /**
     * Flat lookup table for the inner loops: an unsigned source index byte (value & 0xff) selects
     * the RGB int written to the frame buffer. It is refilled by setOurPalette before every
     * indexed operation.
     */
    private int[]                        ourPalette        = new int[256];
                
    DirectFrameBuffer(int width, int height, GraphicsContext context, ICACanvas canvas) {
        
        super(width, height);
        // Must be set here rather than at its declaration because it is a final instance field
        // whose value depends on the platform check at run time.
        GRAPHICS_BLIT = !Platform.hasBrokenBufferedImages();
        this.context = context;
        
        // create the backing array
        pixels      = new int[width * height];

        // this may be an embedded client or we may not have had a canvas to bind to
        if (canvas != null) {
            
            // The painter is only created when there is a canvas, so every later use of gPainter
            // checks for null first.
            gPainter = GridPainter.createGridPainter(this, colorModel, width, height, canvas, context.getAllowGridPainterTwo());
            // The row stride used by every offset calculation in this class comes from the
            // painter. Without a canvas it stays as DirectBitmap set it.
            setLineSkip(gPainter.getLineSkip());
        }

    }
    
    /**
     * Passes the refresh interval to the painter; without a canvas the call does nothing.
     */
    public void setRefreshRate(int msec) {

        if (gPainter != null)
            gPainter.setRefreshRate(msec);
    }
    
    public void flush() {
        
        if (gPainter != null)
            gPainter.flush();
    }
    
    public void close() {

        if (gPainter != null)
            gPainter.close();

        if (pixels != null) {
            pixels = null;
        }
    }

    /**
     * Returns the backing array itself, not a copy, so writes through the returned reference land
     * directly in the frame buffer.
     */
    public int[] getBasePixels() {
        
        return pixels;
    }
    
    public void release() {
        
        // the pixel array stays with the frame buffer
    }
    
    public Bitmap asBitmap() {

        return this;
    }
    
    public int getPaletteEntry(int index) {
        
        return rgbPalette[index];
    }
    
    /**
     * While an indexed blit or stretch runs, this model holds the source bitmap's palette; at
     * other times it holds the base palette kept in rgbPalette.
     */
    public ColorModel getTranslationColorModel() {

        return indexColorModel;
    }    

    public void setPaletteEntry(int index, int color) {

        // Writes the base palette that indexColorModel was constructed over; index must be 0 to
        // 255.
        rgbPalette[index] = color;
    }
    
    /**
     * Writes pixels at offsets first, first + delta, and so on, stopping before last, so delta is
     * the step between successive pixels of the line. Solid colours take the fast path and other
     * raster ops go through doROP3 with the line colour as the pattern.
     */
    public void drawLineInternal(int first, int last, int delta) {
        
        byte rop3 = context.lineRop;
        context.useLineColor();
        int color = context.currentColor;
        int lineSkip;
        
        // Tracing doROP3, code 0 yields 0 and code -1 (0xFF) yields ~p | p, all ones. Both are
        // therefore turned into the pattern-copy code -16 with the matching fixed colour, so they
        // share the solid path.
        if (rop3 == 0) {
            color = BLACK;
            rop3 = -16;
        
        } else if (rop3 == -1){
            color = WHITE;
            rop3 = -16;
        }
        
        if (rop3 == -16) {

            // When lineSkip is 1, a step of 1 is also one row down, so that case falls through to
            // the per-pixel loop.
            lineSkip = getLineSkip();
            // optimize simple, horizontal solid lines
            if (delta == 1 && lineSkip != 1) {
                // A single arraycopy from a cached row of the solid colour replaces the loop. It
                // copies last - first pixels, the whole span of a horizontal line.
                System.arraycopy(GraphicsContext.getSolidLine(color, lineSkip), 0, pixels, first, last - first);
            // not horizontal
            } else {
                for (int i = first; i < last; i +=delta) {
                    pixels[i] = color;
                }
            }
        } else {

            for (int i = first; i < last; i +=delta) {
                // With source 0 and the line colour as pattern, the raster op sees the line colour
                // where a brush would normally be.
                pixels[i] = doROP3(rop3, 0, color, pixels[i]);
            }
        }        
    }
    
    /**
     * Expands one glyph byte into 8 destination pixels, with the most significant bit as the
     * leftmost pixel. Only set bits write the foreground colour; clear bits leave the destination
     * as it was, which makes the glyph transparent.
     */
    private final static void convert1bppByteTransparent(byte src, int[] dest, int offset, int fg) {

        int srcLeftBit = 0x80;
        while (srcLeftBit != 0) {
            if ((src & srcLeftBit) != 0)
                dest[offset] = fg;
            srcLeftBit >>>= 1;              // next bit in bitmap byte
            offset++;                       // next pixel offset in bitmap
        }
    }

    /**
     * Draws an unclipped 1-bit glyph at (x, y) in the current text colour. The source rows are
     * packed with one byte per 8 pixels and no padding between rows.
     */
    public void glyphBltTransparent(int x, int y, int w, int h, byte[] src, int off) {
        
        int dTop, dBot, fg;
        
        int lineSkip = getLineSkip();
        dTop = ((y * lineSkip) + x);
        // dBot is one row past the glyph, so the outer loop runs exactly h times.
        dBot = dTop + (h * lineSkip);
        
        context.useTextColor();
        fg = context.currentColor;        

        for (int rowStart = dTop; rowStart < dBot; rowStart += lineSkip) {

            // Each step consumes one source byte and 8 destination pixels. For w = 10 that is two
            // bytes per row, at dp = rowStart and rowStart + 8, and off moves on by 2 per row.
            for (int dp = rowStart, e = rowStart + w; dp < e; dp += 8, off++) {
                convert1bppByteTransparent(src[off], pixels, dp, fg);
            }

        }
        
    }
    
    /**
     * Clips the glyph to clipRect. The top and bottom clips are applied by moving y, off and h;
     * the horizontal clip is applied bit by bit with masks.
     */
    public void glyphBltTransparent(int x, int y, int w, int h, byte[] src, int off, CtxRectangle clipRect) {

        int lineSkip = getLineSkip();
        
        // Bytes per source row, rounded up: w = 10 gives (10 + 7) / 8 = 2, matching what the
        // unclipped loop consumes.
        int sWidth = (w + 7) / 8;
        int topClip = clipRect.y - y;
        // Skips the rows above the clip by advancing the source offset by whole rows. For example,
        // topClip = 3 with sWidth = 2 skips 6 bytes.
        if (topClip > 0) {
            y += topClip;
            off += topClip * sWidth;
            h -= topClip;
        }
        
        int botClip = (y + h) - (clipRect.y + clipRect.height);
        if (botClip > 0) {
            h -= botClip;
        }
        
        // If the clip removes every row, nothing is drawn and the text colour is not selected.
        if (h > 0) {
            
            // Only a glyph that sticks out horizontally needs the masked loop; a glyph fully
            // inside the clip horizontally goes to the faster unclipped version.
            if (x < clipRect.x || x + w > clipRect.x + clipRect.width) {
                
                // left and right are visible columns relative to the glyph, with right exclusive.
                // If they do not overlap, nothing is drawn.
                int left = Math.max(0, clipRect.x - x);
                int right = Math.min(w, (clipRect.x + clipRect.width) - x);
                
                if (left < right) {
                    
                    int dStart = (y * lineSkip) + x;                    
                    int sStart = off;
                    byte b;
                    
                    context.useTextColor();
                    int color = context.currentColor;
                    
                    for (int rows = h; rows > 0; rows--) {

                        // Starts at the byte that contains column left, so i is always a multiple
                        // of 8 and i / 8 is the byte index within the row.
                        for (int i = (left & ~7); i < right; i += 8) {
                        
                            b = src[(i / 8) + sStart];
                            
                            // mask off the bits left of the clip
                            if (i < left) {
                                // Keeps the bits for columns at or right of left. For example,
                                // left = 3 and i = 0 give 0xff >>> 3 = 0x1F, which keeps columns 3
                                // to 7.
                                b = (byte)(0xff >>> (left - i) & b);
                            }
                            
                            // mask off the bits right of the clip
                            if (i > (right - 8)) {
                                // Keeps the bits for columns before right. -256 is 0xFFFFFF00, and
                                // the arithmetic shift brings ones into the low byte: right - i =
                                // 5 gives a low byte of 0xF8, keeping columns i to i + 4.
                                b = (byte)((-256 >> (right - i)) & b);
                            }
                            
                            // The masked-out bits are now zero, so the transparent expansion
                            // leaves their pixels untouched.
                            convert1bppByteTransparent(b, pixels, dStart + i, color);
                        }
                        
                        dStart += lineSkip;
                        sStart += sWidth;
                    }                    
                }
            } else {
                glyphBltTransparent(x, y, w, h, src, off);
            }
        }
    }

    /**
     * Dispatches on the source bitmap type. Type 0 is read as a DirectBitmap of RGB ints; types 1
     * to 3 are read as IndexBitmaps translated through a palette. Other types draw nothing.
     */
    public void rop3pixels(byte rop3, int x, int y, int w, int h, Bitmap src, int sx, int sy) {

        // A blit within this buffer can overlap itself, so it goes to the version that picks the
        // copy direction.
        if (src == this) {
            rop3pixels(rop3, x, y, w, h, sx, sy);
            
        } else {

            int lineWidth = getWidth();
        
            int lineSkip = getLineSkip();
            int srcLineSkip = src.getLineSkip();
            
            // Source bitmap
            int srcType = src.getType();
            
            // Source bitmap may not be direct..
            switch (srcType) {
                // Source bitmap is a direct bitmap
                case 0:
                    rop3pixelsDirect(rop3, x, y, w, h, (DirectBitmap)src, sx, sy, lineWidth, lineSkip, srcLineSkip);
                    break;
                    
                // Type 1 translates through the source's colour palette, with the source's alpha
                // pixel marked.
                case 1:
                    {
                        IndexBitmap indexSrc = (IndexBitmap)src;
                        int alphaPixel = indexSrc.alphaPixel;
                        indexColorModel.setPalette(indexSrc.getColorPalette(), alphaPixel);                    
                        setOurPalette(indexColorModel, alphaPixel);
                        rop3pixelsIndexed(rop3, x, y, w, h, indexSrc, sx, sy, lineWidth, lineSkip, srcLineSkip);
                        // Puts the base palette back, so later translations done through this
                        // model see rgbPalette again.
                        indexColorModel.useBasePalette();
                        break;
                    }
                // Type 2 keeps the palette already in the model and only marks the source's alpha
                // pixel, clearing that mark once the blit is done.
                case 2:
                    {
                        IndexBitmap indexSrc = (IndexBitmap)src;
                        int alphaPixel = indexSrc.alphaPixel;                        
                        indexColorModel.setAlphaPixel(alphaPixel);
                        setOurPalette(indexColorModel, alphaPixel);
                        rop3pixelsIndexed(rop3, x, y, w, h, indexSrc, sx, sy, lineWidth, lineSkip, srcLineSkip);
                        indexColorModel.clearAlphaPixel();
                        break;
                    }
                // Type 3 is handled like type 1 but takes the source's index palette instead of
                // its colour palette.
                case 3:
                    {
                        IndexBitmap indexSrc = (IndexBitmap)src;
                        int alphaPixel = indexSrc.alphaPixel;
                        indexColorModel.setPalette(indexSrc.getIndexPalette(), alphaPixel);                    
                        setOurPalette(indexColorModel, alphaPixel);
                        rop3pixelsIndexed(rop3, x, y, w, h, indexSrc, sx, sy, lineWidth, lineSkip, srcLineSkip);
                        indexColorModel.useBasePalette();
                        break;
                    }
            }
        }
    }
    
    /**
     * Copies the model's current palette into ourPalette. A non-negative alpha index has its entry
     * forced to 0, so transparent source pixels translate to 0 instead of their palette colour.
     */
    private void setOurPalette(CtxIndexColorModel indexColorModel, int alphaPixel) {
        
        indexColorModel.getPalette(ourPalette);
        if (alphaPixel >= 0) {
            ourPalette[alphaPixel] = 0;
        }
    }
    
    /**
     * Combines a rectangle of an RGB source into this buffer. Source rows advance by srcLineSkip
     * and destination rows by lineSkip, so the two strides may differ.
     */
    private void rop3pixelsDirect(byte rop3, int x, int y, int w, int h, DirectBitmap src, int sx, int sy, int lineWidth, int lineSkip, int srcLineSkip) {

        int[] srcPixels = src.pixels;
        int dp, sp;
        int bp;
        
        // destination first
        int first = ((y * lineSkip) + x);
        int last = first + (h * lineSkip);

        // source first
        int sFirst = ((sy * srcLineSkip) + sx);
        
        // -52 is 0xCC, which doROP3 reduces to (s & ~p) | (s & p) = s, a plain source copy. One
        // arraycopy per row is therefore enough.
        if (rop3 == -52) {

            int dRow = first;
            int sRow = sFirst;
            while (dRow < last) {
                
                System.arraycopy(srcPixels, sRow, pixels, dRow, w);
                
                dRow += lineSkip;
                sRow += srcLineSkip;
            }
                
        } else if (GraphicsContext.ropUsesBrush(rop3)) {

            int[] patternCache = context.getDeepPatternCache(lineSkip);
            int patternCacheLength = context.patternCacheLength;
            
            // The brush index starts at the destination offset modulo the cache length, so the
            // pattern lines up with frame-buffer position rather than with the source.
            int bRow = first % patternCacheLength;
            int dRow = first; 
            int sRow = sFirst;
            
            while (dRow < last) {
                
                bp = bRow;
                dp = dRow;
                sp = sRow;

                while (dp < dRow + w) {
                    
                    pixels[dp] = doROP3(rop3, srcPixels[sp], patternCache[bp], pixels[dp]);                
                    dp++;
                    sp++;
                    bp++;
                }
                
                // Moving the brush position on by a full destination row, modulo the cache length,
                // keeps it aligned with the next row of the destination.
                bRow = (bRow + lineSkip) % patternCacheLength;
                dRow += lineSkip;
                sRow += srcLineSkip;
            }
        } else {

            int dRow = first; 
            int sRow = sFirst;
            
            while (dRow < last) {
                
                dp = dRow;
                sp = sRow;

                while (dp < dRow + w) {
                    // Codes that do not use the brush go through doROP2, which gives what doROP3
                    // would give with a zero pattern.
                    pixels[dp] = doROP2(rop3, srcPixels[sp], pixels[dp]);                
                    dp++;
                    sp++;
                }

                dRow += lineSkip;
                sRow += srcLineSkip;
            }
        }        
    }

    /**
     * Does the same as rop3pixelsDirect, except that each source byte is masked to 0..255 and
     * translated through ourPalette before it is combined.
     */
    private void rop3pixelsIndexed(byte rop3, int x, int y, int w, int h, IndexBitmap src, int sx, int sy, int lineWidth, int lineSkip, int srcLineSkip) {

        byte[] srcPixels = src.pixels;
        int dp, sp;
        int bp;
        int dRight;
        
        // destination first
        int first = ((y * lineSkip) + x);
        int last = first + (h * lineSkip);

        // source first
        int sFirst = ((sy * srcLineSkip) + sx);
        
        if (rop3 == -52) {

            int dRow = first;
            int sRow = sFirst;
            while (dRow < last) {
                
                dRight = dRow + w;
                dp = dRow;
                sp = sRow;

                while (dp < dRight) {            
                    // Source copy through the palette. A source pixel equal to the alpha index
                    // writes 0, because setOurPalette cleared that entry.
                    pixels[dp] = ourPalette[(srcPixels[sp] & 0xff)];                
                    dp++;
                    sp++;
                }
                
                dRow += lineSkip;
                sRow += srcLineSkip;
            }
                
        } else if (rop3 == -72) {

            // -72 (0xB8) traced through doROP3 gives (s & d & ~p) | (~s & p) | (d & p): each
            // destination bit is kept where the source bit is set and taken from the pen where it
            // is clear. The inline expression below computes exactly that without the switches.
            int pen;
            
            int[] patternCache = context.getDeepPatternCache(lineSkip);
            int patternCacheLength = context.patternCacheLength;
            
            int bRow = first % patternCacheLength;
            int dRow = first; 
            int sRow = sFirst;
            
            while (dRow < last) {
                
                dRight = dRow + w;
                bp = bRow;
                dp = dRow;
                sp = sRow;

                while (dp < dRight) {
                    
                    pen = patternCache[bp];               
                    // For a translated source value of 0, for example a transparent pixel, the
                    // result is pen; for all ones it is the unchanged destination.
                    pixels[dp] = ((pixels[dp] ^ pen) & ourPalette[(srcPixels[sp] & 0xff)]) ^ pen;
                    dp++;
                    sp++;
                    bp++;
                }
                
                bRow = (bRow + lineSkip) % patternCacheLength;
                dRow += lineSkip;
                sRow += srcLineSkip;
            }
            
        } else if (GraphicsContext.ropUsesBrush(rop3)) {

            int[] patternCache = context.getDeepPatternCache(lineSkip);
            int patternCacheLength = context.patternCacheLength;
            
            int bRow = first % patternCacheLength;
            int dRow = first; 
            int sRow = sFirst;
            
            while (dRow < last) {
                
                dRight = dRow + w;
                bp = bRow;
                dp = dRow;
                sp = sRow;

                while (dp < dRight) {
                    pixels[dp] = doROP3(rop3, ourPalette[(srcPixels[sp] & 0xff)], patternCache[bp], pixels[dp]);
                    
                    dp++;
                    sp++;
                    bp++;
                }
                
                bRow = (bRow + lineSkip) % patternCacheLength;
                dRow += lineSkip;
                sRow += srcLineSkip;
            }
        } else {

            int dRow = first; 
            int sRow = sFirst;
            
            while (dRow < last) {
                
                dRight = dRow + w;
                dp = dRow;
                sp = sRow;

                while (dp < dRight) {            
    
                    pixels[dp] = doROP2(rop3, ourPalette[(srcPixels[sp] & 0xff)], pixels[dp]);
                    
                    dp++;
                    sp++;
                }

                dRow += lineSkip;
                sRow += srcLineSkip;
            }
        }        
    }
    
    /**
     * Applies a raster op with this buffer as its own source. Because the regions can overlap,
     * rows and pixels are visited in an order that reads each source pixel before it is
     * overwritten.
     */
    public void rop3pixels(byte rop3, int x, int y, int w, int h, int sx, int sy) {

        if (rop3 == -52) {
            // A source copy goes to copyPixels, which also reports the changed area to the
            // painter.
            copyPixels(x, y, w, h, sx, sy);
            
        } else {
            
            int lineSkip = getLineSkip();

            // Top-down when the destination is above the source, otherwise bottom-up. Copying in
            // the wrong vertical direction would read rows that have already been overwritten.
            boolean drawForwards;
            // we need to know if we are going forwards or
            // backwards so we do the right thing in the copy
            if (y < sy)
                drawForwards = true;

            else
                drawForwards = false;
        
            int delta;
            if (drawForwards)
                delta = lineSkip;

            else
                delta = -lineSkip;        
        
            int sRow, dRow, sp, dp, bp;
        
            int rows = h -1;
            // In bottom-up order both row offsets start at the last row, h - 1 rows further down.
            dRow = (drawForwards ? y : (y + rows)) * lineSkip + x;
            sRow = (drawForwards ? sy : (sy + rows)) * lineSkip + sx;
        
            boolean drawLinesForwards;
            // if we are on the same "y" and we are moving to the right, we need to move backwards down the lines as well or we'll stomp over pixels that haven't been copied yet
            if ((y == sy) && (x >= sx)) {
                // Moving right within the same rows has to go right to left, or each written pixel
                // would be read again as a later source.
                drawLinesForwards = false;

                // the backwards loops below start at row + w
                dRow--;
                sRow--;

            } else
                drawLinesForwards = true;
        
            if (GraphicsContext.ropUsesBrush(rop3)) {

                int[] patternCache = context.getDeepPatternCache(lineSkip);
                int patternCacheLength = context.patternCacheLength;

                while (rows-- >= 0) { // rows is h - 1: run h times                

                    // Going backwards, dRow is one below the real row start, so (dRow + 1) % len +
                    // w - 1 is the brush position of the row's last pixel. bp then steps down
                    // together with dp.
                    bp = drawLinesForwards ? dRow % patternCacheLength : (dRow + 1) % patternCacheLength + w - 1;
                
                    if (drawLinesForwards) {
                    
                        dp = dRow;
                        sp = sRow;

                        while (dp < dRow + w) {
                        
                            pixels[dp] = doROP3(rop3, pixels[sp], patternCache[bp], pixels[dp]);

                            dp++;
                            sp++;
                            bp++;
                        }
                    
                    } else {
                    
                        // With dRow one below the row start, the loop covers row start + w - 1
                        // down to row start, exactly w pixels.
                        dp = dRow + w;
                        sp = sRow + w;

                        while (dp > dRow) {
                        
                            pixels[dp] = doROP3(rop3, pixels[sp], patternCache[bp], pixels[dp]);

                            dp--;
                            sp--;
                            bp--;
                        }
                    }
                
                    sRow += delta;
                    dRow += delta;
                }

            } else {

                while (rows-- >= 0) { // rows is h - 1: run h times
                    if (drawLinesForwards) {

                        dp = dRow;
                        sp = sRow;

                        while (dp < dRow + w) {
                            pixels[dp] = doROP2(rop3, pixels[sp], pixels[dp]);

                            dp++;
                            sp++;
                        }
                    
                    } else {

                        dp = dRow + w;
                        sp = sRow + w;

                        while (dp > dRow) {
                            pixels[dp] = doROP2(rop3, pixels[sp], pixels[dp]);
                            dp--;
                            sp--;
                        }
                    }

                    sRow += delta;
                    dRow += delta;
                }
            }        
        }
    }

    
    /**
     * Applies a raster op with no source bitmap to a rectangle, using the brush as pattern and the
     * current destination pixels.
     */
    public void rop3pixels(byte rop3, int x, int y, int w, int h) {       
    
        int lineSkip = getLineSkip();

        // destination first
        int first = (x + (lineSkip * y));
        int last = first + (h * lineSkip);
        int j;
        
        switch (rop3) {
            
            // -16 (0xF0) reduces in doROP3 to p, so each row is copied directly from the pattern
            // cache at that row's aligned position.
            case -16:{

                int[] penCache = context.getDeepPatternCache(lineSkip); 
                int penCacheLength = context.patternCacheLength;
                
                for (j = first; j < last; j += lineSkip) {
                    System.arraycopy(penCache, j % penCacheLength, pixels, j ,w);
                }
                break;
            }    
            // 85 (0x55) reduces in doROP3 to ~(d | p) | (~d & p) = ~d. XOR with all ones inverts
            // the destination the same way without touching the brush.
            case 85:{
                
                int p = WHITE;
                int i;
                
                for (j = first; j < last; j += lineSkip) {
                    
                    for (i = j; i < j + w; i++) {
                        pixels[i] = p ^ pixels[i];
                    }
                }

                break;
            }
            case 0:
            case -1: {
                
                // Code 0 reduces to 0 and code -1 to all ones, which are BLACK and WHITE. The code
                // itself is therefore used as the colour of the solid row.
                int[] lineCache = GraphicsContext.getSolidLine((int) rop3, lineSkip);
                
                for (j = first; j < last; j += lineSkip) {
                    System.arraycopy(lineCache, 0, pixels, j, w);
                }
                break;
            }
            
            default: {

                int i;
                int p;
                
                int[] patternCache = context.getDeepPatternCache(lineSkip);
                int patternCacheLength = context.patternCacheLength;
                
                for (j = first; j < last; j += lineSkip) {

                    // Restarts the brush index for each row at that row's destination offset
                    // modulo the cache length.
                    p = j % patternCacheLength;
                    
                    for (i = j; i < j + w; i++) {
                        // Any other code uses 0 as the source, so only the pattern and destination
                        // terms of doROP3 contribute.
                        pixels[i] = doROP3(rop3, BLACK, patternCache[p], pixels[i]);
                        p++;
                    }
                }
            }        
        } 
    }

    /**
     * Scales srcRect of src onto destRect with nearest-neighbour sampling in 16.16 fixed point,
     * then clips the destination to clipRect and moves the source start by the same number of
     * steps.
     */
    public void stretchBits(Bitmap src, CtxRectangle destRect, CtxRectangle srcRect, CtxRectangle clipRect) {

        int destWidth = destRect.width, destHeight = destRect.height;
        int destX = destRect.x, destY = destRect.y;

        int xDelta, yDelta;
        int srcX, srcY;
        
        int d;
        
        int srcLineSkip;

        int lineSkip = getLineSkip();

        // fixed point steps with FRACTIONAL_BITS bits of precision;
        // guarded against a divide by zero for one pixel wide or high targets
        xDelta = 0;
        // The - 1 keeps the last sample inside the source. With srcRect.width = 4 and destWidth =
        // 8, xDelta = 262143 / 7 = 37449, and the last pixel samples 7 * 37449 >>> 16 = 3, the
        // last source column. A width of 1 gives a step of 0, so only column srcRect.x is sampled.
        if (destWidth > 1)
            xDelta = (((srcRect.width << FRACTIONAL_BITS) - 1) / (destWidth -1));
        
        yDelta = 0;
        if (destHeight > 1)
            yDelta = (((srcRect.height << FRACTIONAL_BITS) - 1) / (destHeight -1));

        srcX = srcRect.x << FRACTIONAL_BITS;
        srcY = srcRect.y  << FRACTIONAL_BITS;
        
        // clip to the clipping region
        if (clipRect != null) {
            
            // A left clip of diff pixels removes that many destination columns, so the source
            // start moves by diff steps of xDelta.
            int diff = clipRect.x - destX;
            if (diff > 0) {
                destWidth -= diff;
                destX += diff;
                srcX += diff * xDelta;
            }
            
            diff = clipRect.y - destY;
            if (diff > 0) {
                destHeight -= diff;
                destY += diff;
                srcY += diff * yDelta;
            }
            
            // Right and bottom clips only shorten the run. If the width or height ends up zero or
            // negative, the loops draw nothing.
            diff = (destX + destWidth) - (clipRect.x + clipRect.width);            
            if (diff > 0) {
                destWidth -= diff;
            }
            
            diff = (destY + destHeight) - (clipRect.y + clipRect.height);
            if (diff > 0) {
                destHeight -= diff;
            }
        }
            
        srcLineSkip = src.getLineSkip();
        
        // d is the destination offset of the clipped top-left pixel.
        d = (destY * lineSkip) + destX;

        switch (src.getType()) {
            
            case 0:
                stretchDirectBits(((DirectBitmap)src).pixels, srcX, srcY, srcLineSkip, xDelta, yDelta, destWidth, destHeight, d, lineSkip);
                break;

            case 1:
                {
                    IndexBitmap indexSrc = (IndexBitmap)src;
                    // Alpha index 0 is passed, so setOurPalette sets entry 0 of the translation
                    // table to 0 for every indexed stretch.
                    indexColorModel.setPalette(indexSrc.getColorPalette(), 0);
                    setOurPalette(indexColorModel, 0);
                    stretchIndexedBits(((IndexBitmap)src).pixels, srcX, srcY, srcLineSkip, xDelta, yDelta, destWidth, destHeight, d, lineSkip);
                    indexColorModel.useBasePalette();
                    break;
                }
                
            case 2:
                {
                    IndexBitmap indexSrc = (IndexBitmap)src;
                    // Type 2 translates through whatever palette the model currently holds.
                    setOurPalette(indexColorModel, 0);
                    stretchIndexedBits(((IndexBitmap)src).pixels, srcX, srcY, srcLineSkip, xDelta, yDelta, destWidth, destHeight, d, lineSkip);
                    indexColorModel.useBasePalette();
                    break;
                }
                
            case 3:
                {
                    IndexBitmap indexSrc = (IndexBitmap)src;
                    indexColorModel.setPalette(indexSrc.getIndexPalette(), 0);
                    setOurPalette(indexColorModel, 0);
                    stretchIndexedBits(((IndexBitmap)src).pixels, srcX, srcY, srcLineSkip, xDelta, yDelta, destWidth, destHeight, d, lineSkip);
                    indexColorModel.useBasePalette();
                    break;
                }
        }
    }

    /**
     * Copies destHeight rows of destWidth pixels. For each destination pixel, the source column is
     * sx >>> 16 and the source row is sy >>> 16, and both advance by their fixed-point step.
     */
    private void stretchDirectBits(int[] sPixels, int srcX, int srcY, int srcLineSkip, int xDelta, int yDelta, int destWidth, int destHeight, int destOffset, int destLineSkip) {
        
        int s;
        int d, dTgt;
        int sx;
        int sy = srcY;
        
        for (int y = 0; y < destHeight; y++) {
           
            // srcy offset for this line
            // shift out the fractional bits
            s = (sy >>> FRACTIONAL_BITS) * srcLineSkip;
            
            dTgt = destOffset + destWidth;
            d = destOffset;
            sx = srcX;
            
            while (d < dTgt) {
    
                // shift out the fractional bits
                pixels[d] = sPixels[(sx >>> FRACTIONAL_BITS) + s];
                d++;
                sx += xDelta;
            }
                
            sy += yDelta;
            destOffset += destLineSkip;
        }
    }

    /**
     * Same stepping as stretchDirectBits, but each sampled byte is masked to 0..255 and looked up
     * in ourPalette.
     */
    private void stretchIndexedBits(byte[] sPixels, int srcX, int srcY, int srcLineSkip, int xDelta, int yDelta, int destWidth, int destHeight, int destOffset, int destLineSkip) {
        
        int s;
        int d, dTgt;
        int sx;
        int sy = srcY;
        
        for (int y = 0; y < destHeight; y++) {
           
            // srcy offset for this line
            // shift out the fractional bits
            s = (sy >>> FRACTIONAL_BITS) * srcLineSkip;
            
            dTgt = destOffset + destWidth;
            d = destOffset;
            sx = srcX;
            
            while (d < dTgt) {
    
                // shift out the fractional bits
                pixels[d] = ourPalette[sPixels[(sx >>> FRACTIONAL_BITS) + s] & 0xff];

                d++;
                sx += xDelta;
            }
                
            sy += yDelta;
            destOffset += destLineSkip;
        }
    }

    /**
     * Moves a rectangle within this buffer. One arraycopy per row handles overlap within a row,
     * and the row order handles overlap between rows; the changed area is then reported to the
     * painter.
     */
    public void copyPixels(int x, int y, int w, int h, int sx, int sy) {

        if (!GRAPHICS_BLIT) {
            
            int lineSkip = getLineSkip();

            // Top-down when the destination starts at or above the source, otherwise bottom-up
            // from the last row.
            boolean drawForwards;
            // we need to know if we are going forwards or
            // backwards so we do the right thing in the copy
            if (y <= sy)
                drawForwards = true;

            else
                drawForwards = false;
        
            int delta;
            if (drawForwards)
                delta = lineSkip;

            else
                delta = -lineSkip;        
        
            int s, d;
        
            int rows = h -1;
            d = (drawForwards ? y : (y + rows)) * lineSkip + x;
            s = (drawForwards ? sy : (sy + rows)) * lineSkip + sx;
        
            while (rows-- >= 0) {                
        
                System.arraycopy(pixels, s, pixels, d, w);
            
                s += delta; 
                d += delta;
            }
        
        } else {
            // When the destination is at or below the source, rows are copied from the last one
            // upwards. Each source row is then read before a lower destination row can overwrite
            // it.
            if (sy <= y) {
            
                for(int scanline = sy + h - 1; scanline >= sy; scanline--) {

                    int srcPos = getLineSkip() * scanline + sx;
                    int destPos = ((scanline - sy + y) * getLineSkip()) + x;
                    System.arraycopy(pixels, srcPos, pixels, destPos, w);
                }
        
            } else {
            
                // When the destination is above the source, top-down order gives the same
                // guarantee.
                for(int scanline = sy; scanline <= sy + h - 1; scanline++) {
                
                    int srcPos = getLineSkip() * scanline + sx;
                    int destPos = ((scanline - sy + y) * getLineSkip()) + x;
                    System.arraycopy(pixels, srcPos, pixels, destPos, w);
                }
            }
        }

        newPixels(x, y, w, h);
    }

    private void fillRect(int x, int y, int w, int h, int color) {
    
        int offset;
        for (int scanline = h; scanline > 0 ;scanline--) {
    
            offset = ((y + scanline) * getWidth()) + x;
    
            for (int column = w; column > 0 ;column--) {
                pixels[offset] = color;
                offset++;
            }
        }
    }
    
    /**
     * Fills the rectangle with the context's current colour by copying a cached solid row into
     * each destination row, then reports the area to the painter.
     */
    public void fill(int x, int y, int w, int h) {

        int lineSkip = getLineSkip();
        
        // destination first
        int first = (x + (lineSkip * y));
        int last = first + (h * lineSkip);

        int[] line = GraphicsContext.getSolidLine(context.currentColor, lineSkip);
        
        for (int dp = first; dp < last; dp += lineSkip) {

            System.arraycopy(line, 0, pixels, dp, w);
        }

        newPixels(x, y, w, h);
    }

    /**
     * 3 way raster operation of source, pattern and destination.
     * The low nibble selects the result where the pattern bit is clear,
     * the high nibble where it is set.
     */
    private static int doROP3(byte rop3, int s, int p, int d) {
        
        int dp;
        
        // Every low-nibble term contains ~p, so it only sets bits where the pattern is clear. For
        // -52 (0xCC), case 0x0C gives s & ~p.
        switch (rop3 & 0xf) {
            
            case 0x00 :  dp = 0x000000; break;
            case 0x01 :  dp = ~(s | p | d); break;
            case 0x02 :  dp = ~(s | p) & d; break;
            case 0x03 :  dp = ~(s | p); break;
            case 0x04 :  dp = ~(d | p) & s; break;
            case 0x05 :  dp = ~(d | p); break;
            case 0x06 :  dp = (s ^ d) & ~p; break;
            case 0x07 :  dp = ~(s & d | p); break;
            case 0x08 :  dp = ~p & s &d; break;
            case 0x09 :  dp = ~(s ^ d | p); break;
            case 0x0A :  dp = d & ~p; break;
            case 0x0B :  dp = (~ s | d) & ~p; break;
            case 0x0C :  dp = s & ~p; break;
            case 0x0D :  dp = (~ d | s) & ~p; break;
            case 0x0E :  dp = (s | d) & ~p; break;
            case 0x0F :  dp = ~p; break;
                
            default   :  dp = 0;
        }
        
        // The shift sign-extends a negative byte and & 0xf removes the extension: -52 >> 4 is -4,
        // and -4 & 0xf is 0xC, which adds s & p and makes the total s.
        switch ((rop3 >> 4 & 0xf)) {
                
            case 0x00  : break;
            case 0x01  : dp |= ~s & p & ~d; break;
            case 0x02  : dp |= ~s & p & d; break;
            case 0x03  : dp |= ~s & p; break;
            case 0x04  : dp |= ~d & p & s; break;
            case 0x05  : dp |= ~d & p; break;
            case 0x06  : dp |= (s ^ d) & p; break;
            case 0x07  : dp |= ~(s & d ) & p; break;
            case 0x08  : dp |= s & p & d; break;
            case 0x09  : dp |= ~(s ^ d) & p; break;
            case 0x0A  : dp |= d & p   ; break;
            case 0x0B  : dp |= (~s | d) & p; break;
            case 0x0C  : dp |= s & p; break;
            case 0x0D  : dp |= (~d | s) & p; break;
            case 0x0E  : dp |= (s | d) & p; break;
            case 0x0F  : dp |= p; break;
        }

        return dp;
    }

    /**
     * 2 way raster operation of source and destination, selected by the low nibble.
     */
    private static int doROP2(byte rop2, int s, int d) {
        
        int dp;
        
        // Each case equals the matching low-nibble case of doROP3 with p = 0. For example, 0x0F
        // gives WHITE where doROP3 gives ~p, which is also all ones.
        switch (rop2 & 0xf) {
            
            case 0x00 : dp = 0x000000; break;

            case 0x01 : dp = ~(s | d); break;
            case 0x02 : dp = ~s & d; break;
            case 0x03 : dp = ~s; break;

            case 0x04 : dp = ~d & s; break;
            case 0x05 : dp = ~d; break;

            case 0x06 : dp = s ^ d; break;
            case 0x07 : dp = ~(s & d); break;

            case 0x08 : dp = s & d; break;
            case 0x09 : dp = ~(s ^ d); break;
            case 0x0A : dp = d; break;
            case 0x0B : dp = ~s | d; break;
            case 0x0C : dp = s; break;
            case 0x0D : dp = ~d | s; break;
            case 0x0E : dp = s | d; break;
            case 0x0F : dp = WHITE; break;

            default : dp = 0;
        }
        return dp;
    }

    /**
     * Packs the rectangle row by row into dest as three bytes per pixel in red, green, blue order,
     * dropping the top byte. It returns the number of bytes written, 3 * w * h; for example, w = 2
     * and h = 3 write 18 bytes.
     */
    public int savePixels(int x, int y, int w, int h, byte[] dest, int offset) {
    
        int dp = offset;
        int first, last, end;
        int pixel;

        int lineSkip = getLineSkip();
        
        first = (y * lineSkip) + x;
        last = first + (h * lineSkip);
        
        for (int i = first; i < last; i += lineSkip) {            

            end = i + w;
            
            for (int j = i; j < end; j++) {
                pixel = pixels[j];

                dest[dp++] = (byte)(pixel >>> 16); // r
                dest[dp++] = (byte)(pixel >>> 8); // g
                dest[dp++] = (byte)(pixel); // b
            }
        }
        
        return dp - offset;
    }

    /**
     * The reverse of savePixels: it reads three bytes per pixel in the same row order and rebuilds
     * each int. The result always has a top byte of 0, whatever it was before saving.
     */
    public void restorePixels(int x, int y, int w, int h, byte[] src, int offset) {
        
        int r, g, b;
        
        int dp = offset;
        int first, last, end;
        
        int lineSkip = getLineSkip();
        
        first = (y * lineSkip) + x;
        last = first + (h * lineSkip);

        for (int i = first; i < last; i += lineSkip) {            

            end = i + w;
            
            for (int j = i; j < end; j++) {
                
                r = ((int)src[dp++] & 0xff) << 16;
                g = ((int)src[dp++] & 0xff) << 8;
                b = ((int)src[dp++] & 0xff);

                pixels[j] = r | g | b;
            }
        }

        // The rectangle was overwritten, so the painter is told to repaint it.
        newPixels(x, y, w, h);
    }
    
    /**
     * Forwards a changed rectangle to the painter for repainting; without a canvas there is
     * nothing to notify.
     */
    public void newPixels(int x, int y, int width, int height) {
    
        if (gPainter != null) {
            gPainter.newPixels(x, y, width, height);
        }
    }
        
    public void dumpStats(PrintStream out) {
    }
}
