/*
 * Holds the drawing state for one surface and carries out drawing by passing pixel work to an
 * optional frame buffer; while no buffer exists the drawing methods draw nothing. The state covers
 * colors kept as palette index and RGB pairs, a line rop3 code, a brush and its offset, an
 * opaque-text flag and a list of clip rectangles. makeFrameBuffer builds or reuses the buffer and
 * resets clipping, so it must run before palette lookups and drawing take effect. Clipped
 * operations search the scanline-ordered regions from the last used one backwards, then forwards,
 * making one frame buffer call per overlapping region. Run-length lines advance a shared line
 * start point, and brush pattern rows are built lazily into caches that brush and color changes
 * clear.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.gui.ICACanvas;

final public class GraphicsContext {

    static final boolean gatherStats = false;
    private static final boolean checkBounds = false;
    private static final byte ROP3_PEN = (byte) 0xf0;
    private static final int PALETTE_TYPE_RGB = 0;
    private static final int PALETTE_TYPE_INDEX = 1;
    /**
     * Rop3 code whose result is the source pixel alone: ropUsesBrush and ropUsesDest both give
     * false for it and ropUsesSource gives true. restorePixels and bitbltTrick use it to copy a
     * bitmap as it is.
     */
    private static final byte ROP3_SRC = (byte) 0xcc;
    
    /**
     * The offscreen flag is fixed for the life of the context. It changes only how
     * setClipRegionSize treats a count of zero: an offscreen context then clips to the whole frame
     * buffer instead of drawing unclipped.
     */
    public GraphicsContext(boolean offscreen){
        isOffscreen = offscreen;
    }
    
    /**
     * Defaults to an on-screen context, where a clip region count of zero means no clipping.
     */
    public GraphicsContext(){
        this(false);
    }

    /**
     * Does nothing before makeFrameBuffer or after close.
     */
    public void flushDisplay() {
        if (this.frameBuffer != null)
            this.frameBuffer.flush();
    }
    
    /**
     * Nulling the field after closing makes a second close a no-op, and later drawing calls draw
     * nothing until makeFrameBuffer builds a new buffer.
     */
    public void close(){
        if (this.frameBuffer != null){
            this.frameBuffer.close();
            this.frameBuffer = null;
        }
    }

    /**
     * Returns the stored point itself, so a caller that changes it changes the context's state.
     */
    public CtxPoint getWireState(){
        return wireState;
    }
    
    /**
     * Updates the stored point in place through setLocation rather than replacing the reference
     * held here.
     */
    public void setWireState(CtxPoint state){
        wireState.setLocation(state);
    }

    public int getColorMode(){
        return this.colorMode;
    }
    
    /**
     * Only modes 4 and 5 are accepted; any other value leaves the current mode as it is and
     * returns false. Both accepted values are above 3, so makeFrameBuffer treats either one as
     * needing a deep buffer.
     */
    public boolean setColorMode(int colorMode){
        boolean modeSet = ((colorMode == 4) || (colorMode == 5));
        if (modeSet)
            this.colorMode = colorMode;
        return modeSet;
    }
    
    /**
     * Reuses the current buffer when width, height and depth all match; otherwise it closes that
     * buffer and builds a new DirectFrameBuffer with the stored refresh rate. In both cases the
     * recorded size is updated and the clip region count is reset to zero.
     */
    public void makeFrameBuffer(int width, int height, ICACanvas canvas){
        // Depth follows the color mode: any mode above 3 asks for a deep buffer.
        boolean deepBuffer = (this.colorMode > 3);
        if ((this.frameBuffer == null)
        ||  (width != this.frameBuffer.getWidth())
        ||  (height != this.frameBuffer.getHeight())
        ||  (deepBuffer != this.frameBuffer.isDeep())){
            // The old buffer is closed and the field cleared before a replacement takes its place.
            if (this.frameBuffer != null){
                this.frameBuffer.close();
                this.frameBuffer = null;
            }
            
            if (deepBuffer)
                this.frameBuffer = new DirectFrameBuffer(width, height, this, canvas);
            
            // Applies the rate stored by setRefreshRate, so a rate set before any buffer existed
            // still takes effect.
            this.frameBuffer.setRefreshRate(this.refreshRate);
        }
        this.size.setSize(width, height);
        // Runs after the size update so that an offscreen context's single clip region matches the
        // new buffer. Any clip regions set earlier stop counting.
        setClipRegionSize(0);
    }
    
    /**
     * Only legal before a frame buffer exists. Once one exists, makeFrameBuffer owns the size and
     * this call throws IllegalStateException.
     */
    public void setSize(CtxDimension size){
        if (this.frameBuffer != null)
            throw new IllegalStateException("Setting size of context with framebuffer");
        this.size.setSize(size);
    }
    
    public CtxDimension getSize(){
        return this.size;
    }
    
    /**
     * Stored even without a frame buffer so that makeFrameBuffer can apply it to a buffer built
     * later.
     */
    public void setRefreshRate(int rate){
        this.refreshRate = rate;
        if (this.frameBuffer != null) this.frameBuffer.setRefreshRate(rate);
    }
    
    public void setAllowGridPainterTwo(boolean newValue){
        this.allowGP2 = newValue;
    }
    
    public boolean getAllowGridPainterTwo(){
        return this.allowGP2;
    }
    
    public Bitmap getBitmap(){
        return (this.frameBuffer == null) ? null : this.frameBuffer.asBitmap();
    }
    
    public void setLineRop(byte newLineRop){
        // Expand the 4-bit line mix mode into a rop3 code.
        int lineMixMode = (newLineRop - 1) & 0x0f;
        // Each two-bit half of the mix code is spread so that every bit appears twice. (m & 0x03)
        // * 5 maps 0..3 to 0x0, 0x5, 0xa and 0xf; (m & 0x0c) * 20 maps 4, 8 and 12 to 0x50, 0xa0
        // and 0xf0. newLineRop 13 gives m 12 and result 0xf0; 16 gives m 15 and 0xff; 0 wraps to m
        // 15. Because the bits come in equal pairs, ropUsesSource is false for every result.
        this.lineRop = (byte) ((lineMixMode & 0x03) * 5 | (lineMixMode & 0x0c) * 20);
    }
    
    /**
     * Keeps the palette index, plus the RGB value looked up in the frame buffer's palette when a
     * buffer exists; without one the RGB value keeps whatever it held before. The & 0xff turns the
     * signed byte into an index from 0 to 255.
     */
    public void setTextColor(byte color){
        this.currentTextColorIndex = color;
        if (this.frameBuffer != null)
            this.currentTextColor = this.frameBuffer.getPaletteEntry(color & 0xff);
    }
    
    /**
     * Same index and RGB pairing as setTextColor(byte), for the text background.
     */
    public void setTextBgColor(byte color){
        this.currentTextBgColorIndex = color;
        if (this.frameBuffer != null)
            this.currentTextBgColor = this.frameBuffer.getPaletteEntry(color & 0xff);
    }
    
    /**
     * Same index and RGB pairing as setTextColor(byte), for lines.
     */
    public void setLineColor(byte color){
        this.currentLineColorIndex = color;
        if (this.frameBuffer != null)
            this.currentLineColor = this.frameBuffer.getPaletteEntry(color & 0xff);
    }
    
    /**
     * Same index and RGB pairing as setTextColor(byte), for solid drawing.
     */
    public void setSolidColor(byte color){
        this.currentSolidColorIndex = color;
        if (this.frameBuffer != null)
            this.currentSolidColor = this.frameBuffer.getPaletteEntry(color & 0xff);
    }
    
    /**
     * Unlike the other byte setters, the RGB value goes through setSolidBrushColor(int), which
     * also drops the pattern caches and any brush. Without a frame buffer only the index changes.
     */
    public void setSolidBrushColor(byte color){
        this.currentSolidBrushColorIndex = color;
        if (this.frameBuffer != null)
            this.setSolidBrushColor(this.frameBuffer.getPaletteEntry(color & 0xff));
    }
    
    /**
     * Sets only the RGB value and leaves the stored palette index as it was, so useTextColor then
     * pairs this RGB value with the earlier index.
     */
    public void setTextColor(int color){
        this.currentTextColor = color;
    }
    
    public void setTextBgColor(int color){
        this.currentTextBgColor = color;
    }
    
    public void setLineColor(int color){
        this.currentLineColor = color;
    }
    
    public void setSolidColor(int color){
        this.currentSolidColor = color;
    }
    
    /**
     * Both pattern caches are cleared so the next getPatternCache or getDeepPatternCache call
     * rebuilds a solid row. Any patterned brush is released and dropped so that the solid color
     * takes its place.
     */
    public void setSolidBrushColor(int color){
        this.currentSolidBrushColor = color;
        this.patternCache = null;
        this.deepPatternCache = null;
        if (this.brush != null){
            this.brush.release();
            this.brush = null;
        }
    }
    
    /**
     * Copies the text pair into currentColor and currentColorIndex. Later changes to the text
     * color do not reach those fields until this is called again.
     */
    public void useTextColor(){
        this.currentColorIndex = this.currentTextColorIndex;
        this.currentColor = this.currentTextColor;
    }
    
    /**
     * Same as useTextColor, for the text background pair.
     */
    public void useTextBgColor(){
        this.currentColorIndex = this.currentTextBgColorIndex;
        this.currentColor = this.currentTextBgColor;
    }
    
    /**
     * Same as useTextColor, for the line pair.
     */
    public void useLineColor(){
        this.currentColorIndex = this.currentLineColorIndex;
        this.currentColor = this.currentLineColor;
    }
    
    /**
     * Same as useTextColor, for the solid pair.
     */
    public void useSolidColor(){
        this.currentColorIndex = this.currentSolidColorIndex;
        this.currentColor = this.currentSolidColor;
    }
    
    public boolean isTextOpaque(){
        return this.textIsOpaque;
    }
    
    public void resetOpaqueText(){
        this.textIsOpaque = false;
    }
    
    /**
     * Each call flips the flag, so two calls restore the earlier state; resetOpaqueText is the way
     * to reach a known transparent state.
     */
    public void toggleOpaqueText(){
        this.textIsOpaque = !this.textIsOpaque;
    }
    
    /**
     * The previous brush is released before the new one is stored, and the new one is released in
     * turn when it is later replaced. A null argument returns to the solid brush. The pattern
     * caches are cleared, but the backing arrays brushCache and deepBrushCache are kept for reuse.
     */
    public void setBrush(Bitmap newBrush){
        if (this.brush != null) this.brush.release();
        this.brush = newBrush;
        this.patternCache = null;
        this.deepPatternCache = null;
    }
    
    /**
     * The offset decides how the brush tiles against the area, so patterns built with the old
     * offset are dropped.
     */
    public void setBrushOffset(CtxPoint newOffset){
        this.brushOffset.setLocation(newOffset);
        this.patternCache = null;
        this.deepPatternCache = null;
    }
    
    /**
     * Packs the three unsigned bytes as 0xRRGGBB; red 255, green 128 and blue 0 give 0xff8000.
     * Without a frame buffer the entry is not stored anywhere.
     */
    public void setPaletteEntry(int index, byte red, byte green, byte blue){
        if (this.frameBuffer != null)
            this.frameBuffer.setPaletteEntry(index,
                ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff));
    }

    public void setPaletteEntry(int index, int color){
        if (this.frameBuffer != null)
            this.frameBuffer.setPaletteEntry(index, color);
    }

    public void paletteChanged(){
        
    }
    
    /**
     * Reduces a palette entry to one bit by weighted brightness. Red counts twice, green five
     * times and blue once, a total weight of 8, so the threshold 1024 is 8 * 128. White (255, 255,
     * 255) sums to 2040 and gives 1, while mid gray (128, 128, 128) sums to exactly 1024 and gives
     * 0. Without a frame buffer the result is 0.
     */
    public int getPaletteEntryMono(int index){
        int monoColor = 0;
        
        if (this.frameBuffer != null){
            int rgbColor = this.frameBuffer.getPaletteEntry(index);
            int red = rgbColor >> 16;
            int green = (rgbColor >> 8) & 0xff;
            int blue = rgbColor & 0xff;
            monoColor = ((red * 2 + green * 5 + blue) > 1024) ? 1 : 0;
        }
        return monoColor;
    }
    
    public ColorModel getCurrentColorModel(){
        return (this.frameBuffer == null) ? null : this.frameBuffer.getTranslationColorModel();
    }
    
    /**
     * Builds the byte brush pattern for a fill zone zoneWidth pixels wide. With no brush this is a
     * single solid row; with an IndexBitmap brush it is the brush rows tiled out to zoneWidth. The
     * result is kept in patternCache and returned on later calls, whatever zoneWidth they pass,
     * until setBrush, setBrushOffset or setSolidBrushColor clears it. The array can be longer than
     * needed, so patternCacheLength gives the valid count.
     */
    byte[] getPatternCache(int zoneWidth){
        if (this.patternCache != null)
            return this.patternCache;
        
        // The solid row comes from the static cache shared by all contexts, so it may be longer
        // than zoneWidth, and any write to it would show up in later calls.
        if (this.brush == null){
            this.patternCacheLength = zoneWidth;
            this.patternCache = GraphicsContext.getSolidLine(
                this.currentSolidBrushColorIndex, zoneWidth);
            return this.patternCache;
        }

        if (this.brush instanceof IndexBitmap){
            final IndexBitmap brush = (IndexBitmap) this.brush;
            // The backing array survives rebuilds and is replaced only when it is smaller than
            // zoneWidth * height bytes; for example, 8 rows at zoneWidth 100 need 800.
            byte[] cache = this.brushCache;
            
            final int height = brush.getHeight();
            final int wwidth = brush.getWidth();
            final int lineSkip = brush.getLineSkip();
            // The number of bytes of brush pixel data, rows times row stride; only these bytes are
            // translated below.
            final int patternLength = height * lineSkip;

            if ((cache == null) || (cache.length < zoneWidth * height)){
                cache = new byte[zoneWidth * height];
                this.brushCache = cache;
            }
            final int brushIdxX = this.brushOffset.x;
            final int brushIdxY = this.brushOffset.y;
            
            int brushOffset, cacheOffset;
            byte[] pixels = brush.pixels;
            
            // Translate the brush pixels through its index palette, if any.
            final byte[] idxPalette = brush.getIndexPalette();
            // The translated pixels go into a fresh array, so the brush's own pixels are left
            // unchanged.
            if (idxPalette != null){
                pixels = new byte[pixels.length];
                for (int i = 0; i < patternLength; i++)
                    pixels[i] = idxPalette[brush.pixels[i] & 0xff];
            }

            for (int dy = 0; dy < height; dy++){
                
                // Offset of the brush line, wrapped by the brush Y offset.
                brushOffset = ((dy + brushIdxY) % height) * lineSkip;
                
                // Offset of the line in the cache.
                cacheOffset = dy * zoneWidth;
                
                // In this case a whole brush row fits in the zone, so one rotated row is copied
                // and then repeated.
                if (wwidth <= zoneWidth){
                    
                    if (brushIdxX == 0){
                        System.arraycopy(pixels, brushOffset, cache, cacheOffset, wwidth);
                    }
                    else {
                        // Copy the brush line rotated left by the X offset.
                        int iA = brushIdxX;
                        int iB = wwidth - iA;
                        // Rotation example: width 8 and offset x 3 copy brush columns 3..7 to
                        // cache columns 0..4 and columns 0..2 to 5..7. The offset x must lie
                        // within 0..width for these copies.
                        System.arraycopy(pixels, brushOffset + iA, cache, cacheOffset,
                            iB);
                        System.arraycopy(pixels, brushOffset , cache, cacheOffset + iB,
                            iA);
                    }
                    
                    // Then fill the rest of the zone width by duplicating the
                    // copied data.
                    for (int i = wwidth; i < zoneWidth; i *= 2)
                        System.arraycopy(cache, cacheOffset, cache, cacheOffset + i,
                            Math.min(i, zoneWidth - i));
                }
                else {
                    // The brush is wider than the zone; copy only zoneWidth
                    // pixels of the rotated brush line.
                    if (brushIdxX == 0){
                        System.arraycopy(pixels, brushOffset, cache, cacheOffset, zoneWidth);
                    }
                    else {
                        int iA = brushIdxX;
                        int iB = wwidth - iA;
                        // If the part of the row after the offset covers the zone by itself, no
                        // wrapped part is needed; for example, width 16, offset 4 and zone 10 copy
                        // columns 4..13.
                        if (iB >= zoneWidth){
                            System.arraycopy(pixels, brushOffset + iA, cache,
                                cacheOffset, zoneWidth);
                        }
                        else {
                            // Otherwise the tail of the row is followed by its start; for example,
                            // width 16, offset 12 and zone 10 copy columns 12..15 and then 0..5.
                            System.arraycopy(pixels, brushOffset + iA, cache,
                                cacheOffset, iB);
                            System.arraycopy(pixels, brushOffset, cache,
                                cacheOffset + iB, zoneWidth - iB);
                        }
                    }
                }
            }
            // Counts every row at zoneWidth entries, matching the layout in which row dy starts at
            // dy * zoneWidth.
            this.patternCacheLength = zoneWidth * height;
            this.patternCache = cache;
            return this.patternCache;
        }
        
        // Fall out to a solid brush if we don't recognize the brush.
        this.brush = null;
        // With the brush now null, the recursive call takes the solid branch and uses the solid
        // brush color index.
        return this.getPatternCache(zoneWidth);
    }
    
    /**
     * Int counterpart of getPatternCache for deep buffers, holding RGB values instead of palette
     * indexes. It shares patternCacheLength with the byte cache, so that length describes
     * whichever cache was built last. Like the byte cache, it is reused whatever zoneWidth is
     * passed until it is cleared.
     */
    int[] getDeepPatternCache(int zoneWidth){
        if (this.deepPatternCache != null) return this.deepPatternCache;
        
        // The solid row is looked up by RGB value in the hashed static cache.
        if (this.brush == null){
            this.patternCacheLength = zoneWidth;
            this.deepPatternCache = GraphicsContext.getSolidLine(
                this.currentSolidBrushColor, zoneWidth);
            return this.deepPatternCache;
        }

        int[] cache = this.deepBrushCache;
        // Here the tile width is the row stride lineSkip rather than the bitmap width, so every
        // column up to the stride becomes part of the pattern.
        final int height = this.brush.getHeight();
        final int lineSkip = this.brush.getLineSkip();
        final int patternLength = height * lineSkip;

        if ((cache == null) || (cache.length < zoneWidth * height)){
            cache = new int[zoneWidth * height];
            this.deepBrushCache = cache;
        }
        final int brushIdxX = this.brushOffset.x;
        final int brushIdxY = this.brushOffset.y;
        
        int pixOff, linOff;
        
        // Type 0 is read as a DirectBitmap with int pixels and types 1 to 3 as an IndexBitmap. For
        // any other type the rows are not filled here.
        switch(this.brush.getType()){
            case 0:{
                final int[] pixels = ((DirectBitmap) this.brush).pixels;
                for (int dy = 0; dy < height; dy++){
                    // The brush row comes from the y offset wrapped by height: with height 8 and
                    // offset 3, brush row 3 lands in cache row 0 and brush row 0 in cache row 5.
                    pixOff = ((dy + brushIdxY) % height) * lineSkip;
                    linOff = dy * zoneWidth;
                    for (int dx = 0, x = brushIdxX; (dx < lineSkip) && (dx < zoneWidth);
                        dx++, x++){
                        // x starts at the brush x offset and wraps at lineSkip, so each cache row
                        // begins at that brush column. At most min(lineSkip, zoneWidth) entries
                        // are written here; the doubling copy fills the rest.
                        x %= lineSkip;
                        cache[linOff + dx] = pixels[pixOff + x];
                    }
                    // Doubling fill: with lineSkip 8 and zoneWidth 30, copies of 8 and then 14
                    // entries grow the row from 8 to 16 to 30.
                    for (int i = lineSkip; i < zoneWidth; i *= 2)
                        System.arraycopy(cache, linOff, cache, linOff + i,
                            Math.min(i, zoneWidth - i));
                }
                break;
            }
            case 1:
            case 2:
            case 3:{
                final IndexBitmap brush = (IndexBitmap) this.brush;
                byte[] pixels = brush.pixels;
                final byte[] idxPalette = brush.getIndexPalette();
                if (idxPalette != null){
                    pixels = new byte[pixels.length];
                    for (int i = 0; i < patternLength; i++)
                        pixels[i] = idxPalette[brush.pixels[i] & 0xff];
                }
                // This reads the frame buffer, so building a deep pattern from an index brush
                // needs makeFrameBuffer to have run first.
                final ColorModel cm = this.frameBuffer.getTranslationColorModel();
                // Use the brush's own color palette if it has one, otherwise
                // the frame buffer's color model.
                final int[] colorPalette = brush.getColorPalette();

                for (int dy = 0; dy < height; dy++){
                    pixOff = ((dy + brushIdxY) % height) * lineSkip;
                    linOff = dy * zoneWidth;
                    if (colorPalette != null){
                        for (int dx = 0, x = brushIdxX; (dx < lineSkip) && (dx < zoneWidth);
                            dx++, x++){
                            x %= lineSkip;
                            cache[linOff + dx] =
                                colorPalette[pixels[pixOff + x] & 0xff];
                        }
                    }
                    else 
                        for (int i = 0, x = brushIdxX; (i < lineSkip) && (i < zoneWidth);
                             i++, x++){

                            x %= lineSkip;
                            // Without a brush palette, each index byte is passed through the frame
                            // buffer's translation color model.
                            cache[linOff + i] = cm.getRGB(pixels[pixOff + x]);
                        }
                    for (int i = lineSkip; i < zoneWidth; i *= 2)
                        System.arraycopy(cache, linOff, cache, linOff + i,
                            Math.min(i, zoneWidth - i));
                }
                break;
            }
        }
        this.patternCacheLength = zoneWidth * height;
        this.deepPatternCache = cache;
        return this.deepPatternCache;
    }

    /**
     * Returns a byte row of at least pixels entries, all equal to ox, from a static cache with one
     * slot per byte value, shared by every context. A cached row that is long enough is returned
     * as it is, even when it is longer than asked. A shorter one is copied into a new row of
     * exactly pixels entries, which is extended and replaces it in the slot.
     */
    public static final byte[] getSolidLine(byte ox, int pixels){
        byte[] colorArray;
        // The table is created on first use.
        if (colorCache == null)
            colorCache = new byte[256][];
        
        colorArray = colorCache[ox & 0xff];
        
        if ((colorArray == null) || (colorArray.length < pixels)){
            byte[] newArray = new byte[pixels];
            int offset;
            
            if (colorArray != null){
                offset = colorArray.length;
                System.arraycopy(colorArray, 0, newArray, 0, offset);
            }
            else {
                // A new row starts from a single seeded entry.
                offset = 1;
                newArray[0] = ox;
            }
            // Each pass copies the part already filled, doubling it: for pixels 10 the copies are
            // 1, 2, 4 and then 2 entries, filling 2, 4, 8 and then 10.
            for (int i = offset; i < pixels; i *= 2)
                System.arraycopy(newArray, 0, newArray, i, Math.min(i, pixels - i));
            colorArray = newArray;
            colorCache[ox & 0xff] = newArray;
        }
        return colorArray;
    }
    
    /**
     * Int version of the solid row cache, for RGB colors. Its 256 slots are chosen by a hash of
     * the color, so two colors can share a slot. The first entry of a cached row identifies the
     * color it holds, and a mismatch rebuilds the row for the new color, evicting the other one.
     */
    public static final int[] getSolidLine(int color, int pixels){
        int[] colorArray;
        if (deepColorCache == null)
            deepColorCache = new int[256][];
        
        // Folds several shifted copies of the color together; only the low 8 bits are kept as the
        // slot index.
        int hash = color ^ (color >>> 5) ^ (color >>> 11) ^ (color >>> 15) ^ (color >>> 17);
        hash &= 0xff;
        colorArray = deepColorCache[hash];
        
        if ((colorArray == null) || (colorArray.length < pixels) || (colorArray[0] != color)){
            int[] newArray = new int[pixels];
            int offset;
            
            // Existing data is reused only for the same color; after a slot clash the row is
            // seeded afresh.
            if ((colorArray != null) && (colorArray[0] == color)){
                offset = colorArray.length;
                System.arraycopy(colorArray, 0, newArray, 0, offset);
            }
            else {
                offset = 1;
                newArray[0] = color;
            }
            for (int i = offset; i < pixels; i *= 2)
                System.arraycopy(newArray, 0, newArray, i, Math.min(i, pixels - i));
            colorArray = newArray;
            deepColorCache[hash] = newArray;
        }
        return colorArray;
    }
    

    /**
     * Draws a horizontal run on row y from startX up to but not including endX. When endX is less
     * than startX the run is turned around and shifted by one, so startX is drawn and endX is not:
     * startX 10 with endX 4 becomes 5 to 11, which draws pixels 5..10.
     */
    public void drawHLine(int startX, int y, int endX){
        if (this.frameBuffer == null)
            return;
        
        if (endX < startX){
            int tX = startX;
            startX = endX + 1;
            endX = tX + 1;
        }
        final int lineSkip = this.frameBuffer.getLineSkip();
        final int width = this.frameBuffer.getWidth();
        
        // Keep the line inside the frame buffer.
        if ((y < 0) || (y >= this.frameBuffer.getHeight())
        ||  (startX >= width) || (endX < 0))
            return;
        // Runs that are partly outside are clamped; endX is clamped to width because it is
        // exclusive.
        if (startX < 0) startX = 0;
        if (endX > width) endX = width;
        
        // Start and end become offsets into the frame buffer's pixel array, whose rows are
        // lineSkip apart; drawLineInternal steps by 1 from start toward end.
        int start = y * lineSkip + startX;
        int end = y * lineSkip + endX;
        
        // Set pixels in frame buffer.
        this.frameBuffer.drawLineInternal(start, end, 1);
        // Marks only the drawn span as changed.
        this.frameBuffer.newPixels(startX, y, endX - startX, 1);
    }

    
    /**
     * Vertical counterpart of drawHLine(int, int, int): it covers startY up to but not including
     * endY in column x, with the same reversal and shift when endY is less than startY.
     */
    public void drawVLine(int x, int startY, int endY){
        if (frameBuffer == null)
            return;
        
        if (endY < startY){
            int tY = startY;
            startY = endY + 1;
            endY = tY + 1;
        }
        
        final int lineSkip = this.frameBuffer.getLineSkip();
        final int height = this.frameBuffer.getHeight();

        // Keep the line inside the frame buffer.
        if ((x < 0) || (x >= this.frameBuffer.getWidth())
        ||  (startY >= height) || (endY < 0))
            return;
        if (startY < 0) startY = 0;
        if (endY > height) endY = height;

        int start, end;

        // A step of lineSkip moves down one row per pixel; end lies one row past the last drawn
        // pixel.
        start = lineSkip * startY + x;
        end = lineSkip * endY + x;
        
        // Set pixels in frame buffer.
        this.frameBuffer.drawLineInternal(start, end, lineSkip);
        this.frameBuffer.newPixels(x, startY, 1, endY - startY);
    }

    
    /**
     * Draws a 45 degree line one pixel per row, excluding the end point. endY - startY is taken as
     * the step count, so the x and y spans are expected to match. A line going up is turned into
     * one going down, with each end shifted one step so the same pixels are drawn: (10, 10) to (7,
     * 7) becomes (8, 8) to (11, 11), which draws (8, 8), (9, 9) and (10, 10).
     */
    public void drawDLine(int startX, int startY, int endX, int endY){
        if (frameBuffer == null)
            return;
        
        if (endY < startY){
            int tY = startY;
            startY = endY + 1;
            endY = tY + 1;
            
            int tX = startX;
            if (endX < startX){
                startX = endX + 1;
                endX = tX + 1;
            }
            else {
                startX = endX - 1;
                endX = tX - 1;
            }
        }
        final int lineSkip = this.frameBuffer.getLineSkip();
        final int width = this.frameBuffer.getWidth();
        final int height = this.frameBuffer.getHeight();
        
        // Keep the line's pixels inside the frame buffer.
        final boolean rightward = startX < endX;
        // first and last are step indexes, where step k draws (startX plus or minus k, startY +
        // k). The range is cut down to the steps whose row and column both lie inside the buffer.
        final int steps = endY - startY;
        int first = Math.max(0, -startY);
        int last = Math.min(steps, height - startY);
        if (rightward){
            first = Math.max(first, -startX);
            last = Math.min(last, width - startX);
        }
        else {
            // Going left, column startX - k stays within 0..width-1 for k from startX - width + 1
            // up to startX.
            first = Math.max(first, startX - width + 1);
            last = Math.min(last, startX + 1);
        }
        // Example: start (-2, 0) and end (5, 7) going right in a 100 by 100 buffer give first 2
        // and last 7, so the line becomes (0, 2) to (5, 7).
        if ((first > 0) || (last < steps)){
            // No step is visible, so nothing is drawn.
            if (first >= last)
                return;
            endX = rightward ? startX + last : startX - last;
            endY = startY + last;
            startX = rightward ? startX + first : startX - first;
            startY = startY + first;
        }
        
        int start, end;

        start = lineSkip * startY + startX;
        end = lineSkip * endY + endX;
        
        // Each step moves one row down and one column either right (lineSkip + 1) or left
        // (lineSkip - 1).
        int increment = (startX < endX) ? lineSkip + 1: lineSkip - 1;
        // Set pixels in frame buffer.
        this.frameBuffer.drawLineInternal(start, end, increment);
        // A leftward line covers columns endX + 1 to startX, because endX itself is excluded.
        if (startX < endX)
            this.frameBuffer.newPixels(startX, startY, endX - startX, endY - startY);
        else
            this.frameBuffer.newPixels(endX + 1, startY, startX - endX, endY - startY);
    }
    
    
    /**
     * Cuts the row count so the glyph stops at the bottom of the frame buffer: startY 95 with 10
     * rows in a 100-row buffer keeps 5 rows.
     */
    public void glyphBltTransparent(int startX, int startY, int width, int rows,
    byte[] mask, int offset){
        if (this.frameBuffer != null){
            int frameBufferHeight = this.frameBuffer.getHeight();
            
            // Drop the rows that fall below the frame buffer.
            int visibleRows = (startY + rows > frameBufferHeight)
                ? frameBufferHeight - startY : rows;
            this.frameBuffer.glyphBltTransparent(startX, startY, width, visibleRows,
                mask, offset);
        }
    }
        
    /**
     * The clip rectangle is handed on to the frame buffer; no row count is cut here.
     */
    public void glyphBltTransparent(int startX, int startY, int width, int rows,
    byte[] mask, int offset, CtxRectangle clip){

        if (this.frameBuffer != null){
            this.frameBuffer.glyphBltTransparent(startX, startY, width, rows,
                mask, offset, clip);
        }
    }

    
    public void rop3pixels(byte rop3, CtxRectangle r){
        this.rop3pixels(rop3, r.x, r.y, r.width, r.height);
    }
    
    /**
     * The rectangle's x and y are passed as the source offset and the point as the destination's
     * left and top, with the rectangle's size as the area. bitBlt(byte, CtxRectangle, Bitmap,
     * CtxPoint) relies on this by passing the clipped part in bitmap coordinates together with the
     * destination point. A null source selects the form without a bitmap.
     */
    public void rop3pixels(byte rop3, CtxRectangle clip, Bitmap source, CtxPoint sOff){
        if (source == null)
            this.rop3pixels(rop3, sOff.x, sOff.y, clip.width, clip.height,
                clip.x, clip.y);
        else
            this.rop3pixels(rop3, sOff.x, sOff.y, clip.width, clip.height,
                source, clip.x, clip.y);
    }

    /**
     * Covers the whole source bitmap, placed with its top-left corner at the point.
     */
    public void rop3pixels(byte rop3, Bitmap source, CtxPoint sOff){
        this.rop3pixels(rop3, sOff.x, sOff.y, source.getWidth(), source.getHeight(), source, 0, 0);
    }

    public void rop3pixels(byte rop3, int left, int top, int width, int height){
        if (this.frameBuffer != null){
            this.frameBuffer.rop3pixels(rop3, left, top, width, height);
        }
    }
    
    public void rop3pixels(byte rop3, int left, int top, int width, int height,
    int offX, int offY){
        if (this.frameBuffer != null){
            this.frameBuffer.rop3pixels(rop3, left, top, width, height, offX, offY);
        }
    }
    
    public void rop3pixels(byte rop3, int left, int top, int width, int height,
    Bitmap source, int offX, int offY){
        if (this.frameBuffer != null){
            this.frameBuffer.rop3pixels(rop3, left, top, width, height, source,
                offX, offY);
        }
    }
    
    /**
     * The frame buffer scales the bitmap, and the destination area is then reported as changed.
     */
    public void stretchBits(Bitmap ctxBitmap, CtxRectangle destRectangle,
    CtxRectangle sourceRectangle, CtxRectangle clipping){
        if (this.frameBuffer == null)
            return;
        this.frameBuffer.stretchBits(ctxBitmap, destRectangle, sourceRectangle, clipping);
        if (clipping != null){
            destRectangle.intersection(clipping);
        }
        this.frameBuffer.newPixels(destRectangle.x, destRectangle.y,
            destRectangle.width, destRectangle.height);
    }
    
    public void copyPixels(int left, int top, int width, int height, int offX, int offY){
        if (this.frameBuffer != null){
            this.frameBuffer.copyPixels(left, top, width, height, offX, offY);
        }
    }
    
    public void fill(int left, int top, int width, int height){
        if (this.frameBuffer != null){
            this.frameBuffer.fill(left, top, width, height);
        }
    }
    
    /**
     * Returns 0 when there is no frame buffer, otherwise the frame buffer's result.
     */
    public int savePixels(int left, int top, int width, int height,
    byte[] buffer, int zoneWidth){
        return (this.frameBuffer == null) ? 0 : this.frameBuffer.savePixels(left, top,
            width, height, buffer, zoneWidth);
    }
    
    public void restorePixels(int left, int top, int width, int height,
    byte[] buffer, int zoneWidth){
        if (this.frameBuffer != null){
            this.frameBuffer.restorePixels(left, top, width, height, buffer, zoneWidth);
        }
    }
    
    /**
     * An index bitmap result has its palette set to null before it is returned.
     */
    public Bitmap getPixels(CtxRectangle area){
        Bitmap pixels;
        if (this.frameBuffer == null)
            pixels = null;
        else {
            pixels = this.frameBuffer.getPixels(area);
            if (pixels instanceof IndexBitmap) ((IndexBitmap) pixels).setPalette((byte[]) null);
        }
        return pixels;
    }
    
    /**
     * Copies the bitmap from its own origin to the rectangle's top-left with the source-only rop3,
     * without applying the clip regions, and then marks the rectangle as changed.
     */
    public void restorePixels(CtxRectangle rectangle, Bitmap image){
        if (this.frameBuffer != null){
            this.rop3pixels(ROP3_SRC, rectangle.x, rectangle.y,
                rectangle.width, rectangle.height, image, 0, 0);
            this.frameBuffer.newPixels(rectangle.x, rectangle.y, rectangle.width,
                rectangle.height);
        }
    }
    
    public void newPixels(int left, int top, int width, int height){
        if (this.frameBuffer != null)
            this.frameBuffer.newPixels(left, top, width, height);
    }

    /** True if the rop3 result depends on the brush. */
    static final boolean ropUsesBrush(byte rop){
        // Bits with brush 1 sit 4 places above the matching bits with brush 0, and any difference
        // between the two nibbles means the result depends on the brush. For 0xf0 the low nibble
        // 0x0 differs from 0xf, giving true; for 0xcc the nibbles match, giving false.
        return (((rop >>> 4) ^ rop) & 0x0f) != 0;
    }

    /** True if the rop3 result depends on the source. */
    static final boolean ropUsesSource(byte rop){
        // Compares bits 0, 1, 4 and 5 with the bits two places above them (mask 0x33). Every such
        // pair differs in 0xcc, giving true, while every pair matches in 0xf0, giving false.
        return (((rop >>> 2) ^ rop) & 0x33) != 0;
    }

    /** True if the rop3 result depends on the destination. */
    static final boolean ropUsesDest(byte rop){
        // Compares each even bit with the odd bit above it (mask 0x55). 0xcc and 0xf0 both have
        // equal neighbors and give false, while 0x55 gives true.
        return (((rop >>> 1) ^ rop) & 0x55) != 0;
    }

    /**
     * Null until makeFrameBuffer runs and again after close; the drawing methods check it before
     * doing anything.
     */
    private FrameBuffer frameBuffer;
    
    /**
     * Stored rate, 10 by default, which makeFrameBuffer applies to each buffer it builds.
     */
    private int refreshRate = 10;
    
    /**
     * Set by makeFrameBuffer or, before any buffer exists, by setSize; getSize returns this object
     * itself.
     */
    private CtxDimension size = new CtxDimension();
    
    private boolean allowGP2;

    private boolean textIsOpaque = false;
    
    /**
     * Zero until setColorMode accepts a mode.
     */
    private int colorMode;
    
    /**
     * Palette index and RGB value of the solid brush, used for the solid rows when no brush is
     * set.
     */
    private byte currentSolidBrushColorIndex;

    private int currentSolidBrushColor;
    
    /**
     * Rop3 code for lines, derived by setLineRop.
     */
    byte lineRop;
    
    /**
     * Each color is kept as an RGB value plus a palette index. The byte setters fill both, the int
     * setters fill only the RGB value, and the use methods copy one pair into currentColor and
     * currentColorIndex.
     */
    private int currentTextColor;
    
    private byte currentTextColorIndex;
    
    private int currentTextBgColor;
    
    private byte currentTextBgColorIndex;

    private int currentLineColor;
    
    private byte currentLineColorIndex;
    
    private int currentSolidColor;
    
    private byte currentSolidColorIndex;
    
    /**
     * The color picked by the most recent use method.
     */
    int currentColor;

    byte currentColorIndex;

    /** Current, non-solid brush bitmap for brush ROPS. */
    private Bitmap brush = null;
    
    /** The offset into the brush where the upper-left of the ROPed area is. */
    private CtxPoint brushOffset = new CtxPoint(0, 0);

    /**
     * Byte pattern for the current brush; null when it has to be rebuilt.
     */
    private byte[] patternCache;

    /**
     * Number of valid entries in whichever pattern cache was built last.
     */
    int patternCacheLength;

    /**
     * Backing array that getPatternCache reuses across rebuilds; it only ever grows.
     */
    private byte[] brushCache;
    
    /**
     * Point held for getWireState and setWireState; no other code in this class reads it.
     */
    private CtxPoint wireState = new CtxPoint(0, 0);
    
    /**
     * Int pattern for the current brush; null when it has to be rebuilt.
     */
    private int[] deepPatternCache;

    /**
     * Backing array that getDeepPatternCache reuses; it only ever grows.
     */
    private int[] deepBrushCache;
    
    /**
     * Static tables shared by all contexts, created on first use by the getSolidLine methods.
     */
    private static byte[][] colorCache;
    
    private static int[][] deepColorCache;
    
    /**
     * Sets how many regionBuffer entries are active; callers then fill each one through
     * getClipRegionArea. Zero means unclipped, except that an offscreen context with a buffer gets
     * one region covering the whole buffer. The array only grows: existing rectangles are kept and
     * new slots get fresh rectangles.
     */
    public void setClipRegionSize(int size) {
        if (size == 0 && isOffscreen) {
            if (frameBuffer != null) {
                size = 1;
                regionBuffer[0].setBounds(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
            }
        }
        
        regionBufferSize = size;
        // The clipped searches start at regionLastUsed, so it goes back to 0 once it is no longer
        // below the count.
        if (regionBufferSize <= regionLastUsed)
            regionLastUsed = 0;
        // Growth example: with 4 slots and size 6, slots 0..3 are copied across and slots 4 and 5
        // get new rectangles.
        if (regionBuffer.length < regionBufferSize) {
            CtxRectangle[] newRegionBuffer = new CtxRectangle[regionBufferSize];
            System.arraycopy(regionBuffer, 0, newRegionBuffer, 0, regionBuffer.length);
            for (int i = regionBuffer.length; i < regionBufferSize; i++)
                newRegionBuffer[i] = new CtxRectangle();
            regionBuffer = newRegionBuffer;
        }
    }

    /**
     * Returns the live rectangle, so a caller sets a region by changing it in place. n must be
     * below the array length, and only indexes below the active count take part in clipping.
     */
    public CtxRectangle getClipRegionArea(int n){
        return this.regionBuffer[n];
    }

    /**
     * Checks the scanline order that the clipped searches depend on. Regions in a row must run
     * left to right without overlap, and a region whose top is at or below the lowest bottom seen
     * so far starts a new row. For example, (0,0,10,10), (10,0,5,10), (0,10,20,5) given as x, y,
     * width, height pass, while (10,0,5,10) followed by (0,0,10,10) fails because x 0 lies left of
     * edge 15. An empty list passes.
     */
    public boolean clipRegionsSatisfyAssumptions() {
        int leftEdge = 0;
        int rowTop = 0;
        int lastBottom = 0;
        boolean result = false;
        
        for (int i = 0; i < regionBufferSize; i++) {
            CtxRectangle clip = regionBuffer[i];
            // A new row begins: its left edge restarts at 0, and its top is the bottom of the
            // earlier rows.
            if (clip.y >= lastBottom){
                rowTop = lastBottom;
                leftEdge = 0;
            }
            if (clip.x < leftEdge)
                return result;
            leftEdge = clip.x + clip.width;
            // A region in the same row must not start above that row's top.
            if (clip.y < rowTop)
                return result;
            lastBottom = Math.max(lastBottom, clip.y + clip.height);
        }
        result = true;
        return result;
    }
    
    /**
     * Fixed at construction; only setClipRegionSize reads it.
     */
    private final boolean isOffscreen;
    
    /**
     * A list of boundaries in our ordered list of clipping regions.
     * An invariant of the regionBuffer is that the regions it contains must be
     * sorted in scanline order.  In other words, from left to right,
     * from top to bottom.
     */
    private CtxRectangle[] regionBuffer = { new CtxRectangle(), new CtxRectangle(),
        new CtxRectangle(), new CtxRectangle() };
    
    /** The current number of regions in use. */
    private int regionBufferSize = 0;
    
    /** The last used region. */
    private int regionLastUsed = 0;

    /**
     * Current line start: the run-length line methods draw from it and then move it to the run's
     * end. The same object also serves as bitBltDest and clipOrigin.
     */
    private transient CtxPoint lineStart = new CtxPoint();
    
    /**
     * End of the current run; clipFirst is the same object.
     */
    private transient CtxPoint lineEnd = new CtxPoint();
    
    /**
     * Same object as lineStart, not a separate point.
     */
    private transient CtxPoint bitBltDest = lineStart;
    
    private transient CtxPoint clipOrigin = lineStart;
    
    private transient CtxPoint clipFirst = lineEnd;
    
    /**
     * One scratch rectangle shared as clippedBlock, bitBltArea and trickClip. Each use sets it
     * fully before reading it, and these uses do not run inside one another.
     */
    private transient CtxRectangle lineRectangle = new CtxRectangle();
    
    /** The clipped line area. */
    private transient CtxRectangle clippedLine = new CtxRectangle();
    
    private transient CtxRectangle clippedBlock = lineRectangle;
    
    private transient CtxRectangle bitBltArea = lineRectangle;
    
    /**
     * Same object as clippedLine; intersection results and translated regions are written into it.
     */
    private transient CtxRectangle bitBltClip = clippedLine;
    
    private transient CtxRectangle trickClip = lineRectangle;
    

    /**
     * Set the starting point for a draw vline/hline.
     */
    public void moveLineStartTo(CtxPoint startPoint){
        lineStart.setLocation(startPoint);
    }
    
    /**
     * Moves the start by an offset without drawing anything.
     */
    public void moveLineStartBy(int dX, int dY) {
        lineStart.translate(dX, dY);
    }
    
    /**
     * Draw a horizontal line from the current line start, clipped to the
     * clip regions, and move the line start to its end.
     *
     * The regions are searched backwards from the last used region and then
     * forwards past it.
     */
    public void drawHLine(int runLength) {
        
        // lineEnd lies runLength pixels from the start; a negative run goes left.
        lineEnd.setLocation(lineStart);
        lineEnd.translate(runLength, 0);

        // With no regions the run is drawn unclipped through the coordinate form, which excludes
        // the end pixel and handles the reversed case.
        if (regionBufferSize == 0)
            drawHLine(lineStart.x, lineStart.y, lineEnd.x);
        else {
            int startX = lineStart.x;
            int endX  = lineEnd.x;
            int startY = lineStart.y;
            
            // left, right, top and bot bound the run as a half-open box one row tall; the search
            // uses them to rule regions in or out.
            boolean lefttoRight = runLength > 0;
            int left = lefttoRight ? startX : endX + 1;
            int top = startY;
            int right = lefttoRight ? endX : startX + 1;
            int bot = startY + 1;
            // pixelsRemaining counts the pixels not yet drawn; each drawn chunk subtracts its
            // length, and reaching zero stops the search.
            int pixelsRemaining = lefttoRight ? runLength : -runLength;
            
            // Search order: from regionLastUsed backwards toward 0, then forwards from
            // regionLastUsed + 1. Because the regions are in scanline order, the backward walk can
            // stop at the first region that lies above the run or is earlier in its band and to
            // its left. The forward walk can stop at the first region below the run or later in
            // its band and to its right.
            int firstRect = regionLastUsed;
            int i = firstRect;
            while (i < regionBufferSize) {
                CtxRectangle clip = regionBuffer[i];
                int cl = clip.x;
                int cr = cl + clip.width;
                int ct = clip.y;
                int cb = ct + clip.height;
                scan: {
                    // Backward phase: regions below the run are skipped. A region above it ends
                    // the backward walk by setting i to 0, which the step at the bottom then turns
                    // into firstRect + 1.
                    if (i <= firstRect){
                        if (ct >= bot)
                            break scan;

                        if ((cb <= top) || (ct <= top && cr <= left)){
                            i = 0;
                            break scan;
                        }
                    }
                    else {
                        // Forward phase: regions above the run are skipped, and the unlabeled
                        // break leaves the while loop once no later region can overlap.
                        if (cb <= top)
                            break scan;
                        
                        if ((ct >= bot) || (cb >= bot && cl >= right))
                            break;
                    }
                    
                    if ((cl < right) && (cr > left)){

                        boolean includesStart = (cl <= startX) && (cr > startX);
                        boolean includesEnd = (cl <= endX + 1) && (cr >= endX);
                        // A rightward chunk uses the region's [cl, cr) span. A leftward chunk runs
                        // from cr - 1 down to cl - 1 so that the reversal in the coordinate form
                        // draws cl..cr-1. Example: start 20, run -15 and region 8..12 give the
                        // chunk 11 to 7, which draws pixels 8..11 and leaves 11 of the 15 pixels
                        // remaining.
                        int chunkStart = includesStart ? startX
                            : lefttoRight ? cl : cr - 1;
                        int chunkEnd = includesEnd ? endX
                            : lefttoRight ? cr : cl - 1;
                        this.drawHLine(chunkStart, startY, chunkEnd);
                        // The region that holds the end becomes regionLastUsed, so the next search
                        // starts where this run finished.
                        if (includesEnd) regionLastUsed = i;

                        pixelsRemaining -= lefttoRight ? chunkEnd - chunkStart : chunkStart - chunkEnd;
                        if (pixelsRemaining <= 0) break;
                    }
                }
                // Step: after region 0, jump to firstRect + 1; in the backward phase move down
                // one, and in the forward phase move up one.
                if (i == 0)
                    i = firstRect + 1;
                else if (i <= firstRect)
                    i--;
                else
                    i++;
            }
        }
        // The start moves to the end even when nothing was drawn, so consecutive runs join up.
        lineStart.setLocation(lineEnd);
    }

    
    /**
     * Draw a vertical line from the current line start, clipped to the
     * clip regions, and move the line start to its end.
     */
    public void drawVLine(int runLength) {
        
        // Same scheme as drawHLine(int), with rows in place of columns; the box is one column
        // wide.
        lineEnd.setLocation(lineStart);
        lineEnd.translate(0, runLength);

        if (regionBufferSize == 0)
            drawVLine(lineStart.x, lineStart.y, lineEnd.y);
        else {
            int startX = lineStart.x;
            int startY = lineStart.y;
            int endY = lineEnd.y;
            
            boolean toptobot = runLength > 0;
            int left = startX;
            int top = toptobot ? startY : endY + 1;
            int right = startX + 1;
            int bot = toptobot ? endY : startY + 1;
            int pixelsRemaining = toptobot ? runLength : -runLength;
            
            int firstRect = regionLastUsed;
            int i = firstRect;
            while (i < regionBufferSize) {
                CtxRectangle clip = regionBuffer[i];
                int cl = clip.x;
                int cr = cl + clip.width;
                int ct = clip.y;
                int cb = ct + clip.height;
                scan: {
                    if (i <= firstRect){
                        if (ct >= bot)
                            break scan;

                        if ((cb <= top) || (ct <= top && cr <= left)){
                            i = 0;
                            break scan;
                        }
                    }
                    else {
                        if (cb <= top)
                            break scan;
                        
                        if ((ct >= bot) || (cb >= bot && cl >= right))
                            break;
                    }
                    
                    if ((cl < right) && (cr > left)){

                        // Chunks use the region's rows [ct, cb). For example, start y 5, run 10
                        // and regions covering rows 0..7 and 8..19 of that column draw rows 5..7
                        // and then 8..14.
                        boolean includesStart = (ct <= startY) && (cb > startY);
                        boolean includesEnd = (ct <= endY + 1) && (cb >= endY);
                        int chunkStart = includesStart ? startY
                            : toptobot ? ct : cb - 1;
                        int chunkEnd = includesEnd ? endY
                            : toptobot ? cb : ct - 1;
                        this.drawVLine(startX, chunkStart, chunkEnd);
                        if (includesEnd) regionLastUsed = i;

                        pixelsRemaining -= toptobot ? chunkEnd - chunkStart : chunkStart - chunkEnd;
                        if (pixelsRemaining <= 0) break;
                    }
                }
                if (i == 0)
                    i = firstRect + 1;
                else if (i <= firstRect)
                    i--;
                else
                    i++;
            }
        }
        // The start moves to the end even when nothing was drawn.
        lineStart.setLocation(lineEnd);
    }
    
    
    /**
     * Runs whose dX and dY have opposite signs keep x + y constant and go to drawSWNEline; the
     * rest keep x - y constant and go to drawNWSEline. The magnitudes are expected to match, since
     * the coordinate form takes its step count from the y span.
     */
    public void drawDLine(int dX, int dY) {
        
        lineEnd.setLocation(lineStart);
        lineEnd.translate(dX, dY);

        if (regionBufferSize == 0)
            drawDLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y);
        else if (dX * dY < 0)
            drawSWNEline(dX, dY);
        else
            drawNWSEline(dX, dY);
        lineStart.setLocation(lineEnd);
    }

    /**
     * Draw a SW-NE diagonal line, clipped to the clip regions.
     */
    private void drawSWNEline(int runLengthX, int runLengthY) {
        
        int endX  = lineEnd.x;
        int endY  = lineEnd.y;
        int startX = lineStart.x;
        int startY = lineStart.y;

        // l2r means going right and up. The box is half-open, with a one-step shift on the far
        // ends, and pixelsRemaining starts at the run length right - left.
        boolean l2r = endX > startX;
        int left = l2r ? startX : endX + 1;
        int top = l2r ? endY + 1: startY;
        int right = l2r ? endX: startX + 1;
        int bot = l2r ? startY + 1: endY;
        int pixelsRemaining = right - left;

        int firstRect = regionLastUsed;
        int i = firstRect;
        while (i < regionBufferSize) {
            CtxRectangle clip = regionBuffer[i];
            int cl = clip.x;
            int cr = cl + clip.width;
            int ct = clip.y;
            int cb = ct + clip.height;
            scan: {
                if (i <= firstRect){
                    if (ct >= bot)
                        break scan;

                    if ((cb <= top) || (ct <= top && cr <= left)){
                        i = 0;
                        break scan;
                    }
                }
                else {
                    if (cb <= top)
                        break scan;
                    
                    if ((ct >= bot) || (cb >= bot && cl >= right))
                        break;
                }

                // The line's x + y is constant; it crosses the clip only if
                // that sum lies between the clip's corner sums.
                if ((cl < right) && (cr > left) && ((cl + ct) <= (startX + startY))
                && ((cr + cb) > (startX + startY))){
                    
                    boolean includesStart = clip.contains(startX, startY);
                    boolean includesEnd = clip.contains(endX, endY);
                    
                    int iX, iY;
                    // Entry point: the start if it lies inside, otherwise where the line enters
                    // the region. Going right and up, the line enters through the bottom row when
                    // cl + cb is at most x + y, and through the left column otherwise. Example:
                    // start (2, 10), end (8, 4), region x 4..9 and y 0..6: cl + cb is 11, not
                    // above 12, so the entry is (6, 6).
                    if (includesStart){
                        iX = startX;
                        iY = startY;
                    }
                    else 
                    if (l2r){
                        if ((cl + cb) <= (startX + startY)){
                            iY = cb - 1;
                            iX = startX + (startY - iY);
                        }
                        else {
                            iX = cl;
                            iY = startY + (startX - iX);
                        }
                    }
                    else { // r2l.
                        if ((cr + ct) > (startX + startY)){
                            iY = ct;
                            iX = startX + (startY - iY);
                        }
                        else {
                            iX = cr - 1;
                            iY = startY + (startX - iX);
                        }
                    }
                        
                    int eX, eY;
                    // Exit point: the end if it lies inside, otherwise one step past the last
                    // pixel inside, because the coordinate form excludes its end. In the example
                    // the end (8, 4) lies inside, so (6, 6) and (7, 5) are drawn and
                    // pixelsRemaining drops from 6 to 4.
                    if (includesEnd){
                        eX = endX;
                        eY = endY;
                    }
                    else
                    if (l2r){ 
                        if ((cr + ct) > (endX + endY)){
                            eY = ct - 1;
                            eX = endX + (endY - eY);
                        }
                        else {
                            eX = cr;
                            eY = endY + (endX - eX);
                        }
                    }
                    else { // r2l.
                        if ((cl + cb) <= (endX + endY)){
                            eY = cb;
                            eX = endX + (endY - eY);
                        }
                        else {
                            eX = cl - 1;
                            eY = endY + (endX - eX);
                        }
                    }
                    
                    // drawDLine(int, int, int, int) turns this upward line into a downward one and
                    // clips it to the frame buffer.
                    this.drawDLine(iX, iY, eX, eY);
                    if (includesEnd) regionLastUsed = i;
                    
                    pixelsRemaining -= l2r ? (eX - iX) : (iX - eX);
                    if (pixelsRemaining <= 0) break;
                }
            }
            if (i == 0)
                i = firstRect + 1;
            else if (i <= firstRect)
                i--;
            else
                i++;
        }
    }

    /**
     * Draw a NW-SE diagonal line, clipped to the clip regions.
     */
    private void drawNWSEline(int runLengthXtemp, int runLengthYtemp) {
        int endX  = lineEnd.x;
        int endY  = lineEnd.y;
        int startX = lineStart.x;
        int startY = lineStart.y;

        // Here l2r means going right and down, so the box runs from start to end without a shift;
        // leftward runs shift both ends by one.
        boolean l2r = endX > startX;
        int left = l2r ? startX : endX + 1;
        int top = l2r ? startY: endY + 1;
        int right = l2r ? endX: startX + 1;
        int bot = l2r ? endY: startY + 1;
        
        int pixelsRemaining = right - left;

        
        int firstRect = regionLastUsed;
        int i = firstRect;
        while (i < regionBufferSize) {
            CtxRectangle clip = regionBuffer[i];
            int cl = clip.x;
            int cr = cl + clip.width;
            int ct = clip.y;
            int cb = ct + clip.height;
            scan: {
                if (i <= firstRect){
                    if (ct >= bot)
                        break scan;

                    if ((cb <= top) || (ct <= top && cr <= left)){
                        i = 0;
                        break scan;
                    }
                }
                else {
                    if (cb <= top)
                        break scan;
                    
                    if ((ct >= bot) || (cb >= bot && cl >= right))
                        break;
                }

                // The line's x - y is constant; it crosses the clip only if
                // that difference lies between the clip's corner differences.
                if ((cl < right) && (cr > left) && ((cr - ct) > (startX - startY))
                && ((cl - cb) < (startX - startY))){
                    boolean includesStart = clip.contains(startX, startY);
                    boolean includesEnd = clip.contains(endX, endY);                
                    int iX, iY;
                    // Going right and down, the line enters through the top row when cl - ct is
                    // below x - y, and through the left column otherwise. Example: start (0, 0),
                    // end (10, 10), region x 3..8 and y 5..7: cl - ct is -2, below 0, so the entry
                    // is (5, 5).
                    if (includesStart){
                        iX = startX;
                        iY = startY;
                    }
                    else
                    if (l2r){
                        if ((cl - ct) < (startX - startY)){
                            iY = ct;
                            iX = startX + (iY - startY);
                        }
                        else {
                            iX = cl;
                            iY = startY + (iX - startX);
                        }
                    }
                    else{ // r2l.
                        if ((cr - cb) < (startX - startY)){
                            iX = cr - 1;
                            iY = startY + (iX - startX);
                        }
                        else {
                            iY = cb - 1;
                            iX = startX + (iY - startY);
                        }
                    }
                        
                    int eX, eY;
                    // In the example the end lies outside and cr - cb is 1, not below 0, so the
                    // exit is (8, 8) on the row below the region, and (5, 5), (6, 6) and (7, 7)
                    // are drawn.
                    if (includesEnd){
                        eX = endX;
                        eY = endY;
                    }
                    else 
                    if (l2r){
                        if ((cr - cb) < (endX - endY)){
                            eX = cr;
                            eY = endY + (eX - endX);
                        }
                        else{
                            eY = cb;
                            eX = endX + (eY - endY);
                        }
                    }
                    else { // r2l.
                        if ((cl - ct) < (endX - endY)){
                            eY = ct - 1;
                            eX = endX + (eY - endY);
                        }
                        else {
                            eX = cl - 1;
                            eY = endY + (eX - endX);
                        }
                    }
                    
                    this.drawDLine(iX, iY, eX, eY);
                    if (includesEnd) regionLastUsed = i;

                    pixelsRemaining -= l2r ? (eX - iX) : (iX - eX);
                    if (pixelsRemaining <= 0) break;
                }
            }
            if (i == 0)
                i = firstRect + 1;
            else if (i <= firstRect)
                i--;
            else
                i++;
        }
    }

    
    /**
     * Fills without consulting the clip regions.
     */
    public void blockFillUnclipped(CtxRectangle block){
        
        if (frameBuffer != null)
            frameBuffer.fill(block.x, block.y, block.width, block.height);
    }

    
    /**
     * Fills the block, clipped to the clip regions.
     */
    public void blockFillClipped(CtxRectangle block){
        
        if (this.frameBuffer != null){
            // Without regions the block is filled whole.
            if (regionBufferSize == 0)
                blockFillUnclipped(block);
            else {
                int left = block.x;
                int top = block.y;
                int right = left + block.width;
                int bot = top + block.height;

                int firstRect = regionLastUsed;
                int i = firstRect;
                while (i < regionBufferSize) {
                    CtxRectangle clip = regionBuffer[i];
                    int cl = clip.x;
                    int cr = cl + clip.width;
                    int ct = clip.y;
                    int cb = ct + clip.height;
                    scan: {
                        if (i <= firstRect){
                            if (ct >= bot)
                                break scan;

                            if ((cb <= top) || (ct <= top && cr <= left)){
                                i = 0;
                                break scan;
                            }
                        }
                        else {
                            if (cb <= top)
                                break scan;
                            
                            if ((ct >= bot) || (cb >= bot && cl >= right))
                                break;
                        }
                        if ((cl < right) && (cr > left)){
                            // Each overlapping part is filled separately; clippedBlock is the
                            // shared scratch rectangle.
                            intersection(block, clip, clippedBlock);
                            blockFillUnclipped(clippedBlock);
                            // A part equal to the whole block means one region covers it all, so
                            // that region becomes the next search start and the search ends.
                            if (clippedBlock.equals(block)){
                                regionLastUsed = i;
                                break;
                            }
                        }
                    }
                    if (i == 0)
                        i = firstRect + 1;
                    else if (i <= firstRect)
                        i--;
                    else
                        i++;
                }
            }
        }
    }


    /**
     * Draws a text mask transparently, clipped to the clip regions.
     */
    public void textBitblt(CtxRectangle textArea, byte[] mask) {

        if (frameBuffer != null) {
            
            int dX = textArea.x;
            int dY = textArea.y;
            int width = textArea.width;
            int rows = textArea.height;
                
            // Without regions the mask is drawn unclipped.
            if (regionBufferSize == 0)
                glyphBltTransparent(dX, dY, width, rows, mask, 0);
            else {
                int right = dX + width;
                int bot = dY + rows;
                
                int firstRect = regionLastUsed;
                int i = firstRect;
                while (i < regionBufferSize) {
                    CtxRectangle clip = regionBuffer[i];
                    int cl = clip.x;
                    int cr = cl + clip.width;
                    int ct = clip.y;
                    int cb = ct + clip.height;
                    scan: {
                        if (i <= firstRect){
                            if (ct >= bot)
                                break scan;

                            if ((cb <= dY) || (ct <= dY && cr <= dX)){
                                i = 0;
                                break scan;
                            }
                        }
                        else {
                            if (cb <= dY)
                                break scan;
                            
                            if ((ct >= bot) || (cb >= bot && cl >= right))
                                break;
                        }
                        // Each overlapping region draws the whole mask clipped to that region, and
                        // the frame buffer does the limiting.
                        if ((cl < right) && (cr > dX)){
                            if (textArea.contains(right, bot)){
                                regionLastUsed = i;
                                
                                if (textArea.contains(dX, dY)){
                                    glyphBltTransparent(dX, dY, width, rows, mask, 0);
                                    break;
                                }
                            }
                            
                            glyphBltTransparent(dX, dY, width, rows, mask, 0, clip);
                        }
                    }
                    if (i == 0)
                        i = firstRect + 1;
                    else if (i <= firstRect)
                        i--;
                    else
                        i++;
                }
            }
            // The whole text area is marked as changed, whatever the clipping left out.
            this.frameBuffer.newPixels(dX, dY, width, rows);
        }
    }
    
    
    /**
     * Applies a raster operation to the area, clipped to the clip regions.
     */
    public void bitBlt(byte ropOp, CtxRectangle area) {
        
        if (frameBuffer != null){

            if (regionBufferSize == 0)
                rop3pixels(ropOp, area);
            else {
                int left = area.x;
                int top = area.y;
                int width = area.width;
                int height = area.height;
                int right = left + width;
                int bot = top + height;

                int firstRect = regionLastUsed;
                int i = firstRect;
                while (i < regionBufferSize) {
                    CtxRectangle clip = regionBuffer[i];
                    int cl = clip.x;
                    int cr = cl + clip.width;
                    int ct = clip.y;
                    int cb = ct + clip.height;
                    scan: {
                        if (i <= firstRect){
                            if (ct >= bot)
                                break scan;

                            if ((cb <= top) || (ct <= top && cr <= left)){
                                i = 0;
                                break scan;
                            }
                        }
                        else {
                            if (cb <= top)
                                break scan;
                            
                            if ((ct >= bot) || (cb >= bot && cl >= right))
                                break;
                        }
                        if ((cl < right) && (cr > left)){
                            // intersection writes into bitBltClip, and rop3pixels then applies the
                            // code to that part only. A part equal to the whole area means one
                            // region covered it all, so that region is remembered and the search
                            // stops.
                            intersection(area, clip, bitBltClip);
                            rop3pixels(ropOp, bitBltClip);
                            if (bitBltClip.equals(area)){
                                regionLastUsed = i;
                                break;
                            }
                        }
                    }
                    if (i == 0)
                        i = firstRect + 1;
                    else if (i <= firstRect)
                        i--;
                    else
                        i++;
                }
            }
            // The full area is reported as changed, including parts the regions kept out.
            frameBuffer.newPixels(area.x, area.y, area.width, area.height);
        }
    }

    
    /**
     * BitBlt from screen to screen.
     */
    public void bitBlt(byte ropOp, CtxRectangle area, CtxPoint off) {
    
        if (frameBuffer != null){
        
            // Unclipped, the area is copied from area.x, area.y to off.x, off.y in one call.
            if (regionBufferSize == 0)
                rop3pixels(ropOp, off.x, off.y, area.width, area.height, area.x, area.y);
            else {
                // Regions that don't touch the destination count as drawn;
                // the rest are drawn in an order that doesn't overwrite
                // source pixels that are still needed.
                this.bitBltArea.setBounds(off.x, off.y, area.width, area.height);

                // drawn marks regions that are finished or need nothing because they miss the
                // destination rectangle.
                boolean[] drawn = new boolean[regionBufferSize];
                for (int i = 0; i < regionBufferSize; i++)
                    drawn[i] = !bitBltArea.intersects(regionBuffer[i]);

                // Start at the first region when copying upwards, else at the last.
                regionLastUsed = (area.y > off.y) ? 0 : regionBufferSize - 1;
                
                // dX, dY is the move from source to destination: a destination pixel at p comes
                // from p - (dX, dY).
                int dX = off.x - area.x;
                int dY = off.y - area.y;

                CtxRectangle r;
                // nextArea also writes bitBltClip, so the intersection has to be taken after it
                // returns. The loop ends when nextArea finds no region it can draw.
                while ((r = nextArea(dX, dY, drawn)) != null){
                    // Only the part of the region inside the destination rectangle is copied, from
                    // the matching source position.
                    if (intersection(bitBltArea, r, bitBltClip))
                        rop3pixels(ropOp, bitBltClip.x, bitBltClip.y, bitBltClip.width,
                            bitBltClip.height, bitBltClip.x - dX, bitBltClip.y - dY);
                }
            }
            frameBuffer.newPixels(off.x, off.y, area.width, area.height);
        }
    }

    
    /**
     * Looks for a region that can be drawn, first forward from regionLastUsed and then backward
     * from just below it. canDrawRegion marks the chosen region drawn and makes it the new
     * regionLastUsed.
     */
    private CtxRectangle nextArea(int dX, int dY, boolean[] drawn) {

        for (int i = regionLastUsed; i < regionBufferSize; i++)
            if (canDrawRegion(i, dX, dY, drawn))
                return regionBuffer[i];
        
        for (int i = regionLastUsed - 1; i >= 0; i--)
            if (canDrawRegion(i, dX, dY, drawn))
                return regionBuffer[i];
    
        return null;
    }
    
    /**
     * Region n may be copied only if the pixels it overwrites are not still needed as source by an
     * undrawn region. Region i reads from i - (dX, dY), so n conflicts with i when n + (dX, dY)
     * meets i; that translated rectangle is built in bitBltClip and tested with the ordered
     * search. Example: with dY -10, a region at y 20..29 translates to 10..19 and stays blocked
     * while an undrawn region covers those rows.
     */
    private boolean canDrawRegion(int n, int dX, int dY, boolean[] drawn) {
            
        if (!drawn[n]){
                
            bitBltClip.setBounds(regionBuffer[n]);
            bitBltClip.translate(dX, dY);

            int left = bitBltClip.x;
            int top = bitBltClip.y;
            int right = left + bitBltClip.width;
            int bot = top + bitBltClip.height;
            int firstRect = regionLastUsed;
            int i = firstRect;
            while (i < regionBufferSize) {
                scan: {
                    // The region itself and regions already drawn are not obstacles.
                    if ((i == n) || drawn[i])
                        break scan;
                    
                    CtxRectangle clip = regionBuffer[i];
                    int cl = clip.x;
                    int cr = cl + clip.width;
                    int ct = clip.y;
                    int cb = ct + clip.height;
                    if (i <= firstRect){
                        if (ct >= bot)
                            break scan;

                        if ((cb <= top) || (ct <= top && cr <= left)){
                            i = 0;
                            break scan;
                        }
                    }
                    else {
                        if (cb <= top)
                            break scan;
                        
                        if ((ct >= bot) || (cb >= bot && cl >= right))
                            break;
                    }
                    if ((cl < right) && (cr > left)){
                        return false;
                    }
                }
                if (i == 0)
                    i = firstRect + 1;
                else if (i <= firstRect)
                    i--;
                else
                    i++;
            }
            
            // No conflict was found, so the region is marked drawn and remembered as the place to
            // resume.
            drawn[n] = true;
            regionLastUsed = n;
            return true;
        }
        
        return false;
    }


    /**
     * Applies a raster operation with the bitmap as source, clipped to the
     * clip regions.
     */
    public void bitBlt(byte opcode, CtxRectangle area, Bitmap bm, CtxPoint destination) {
        
        if (frameBuffer != null){
            int left = destination.x;
            int top = destination.y;
            int width  = area.width;
            int height = area.height;
            
            if (regionBufferSize == 0){
                this.rop3pixels(opcode, area, bm, destination);
            }
            else {
                // x and y convert destination coordinates to bitmap coordinates: a clipped part at
                // destination (px, py) reads bitmap pixels from (px - x, py - y).
                int x = left - area.x;
                int y = top - area.y;
                this.bitBltArea.setBounds(left, top, width, height);
        
                int right = left + width;
                int bot = top + height;

                int firstRect = regionLastUsed;
                int i = firstRect;
                while (i < regionBufferSize) {
                    CtxRectangle clip = regionBuffer[i];
                    int cl = clip.x;
                    int cr = cl + clip.width;
                    int ct = clip.y;
                    int cb = ct + clip.height;
                    scan: {
                        if (i <= firstRect){
                            if (ct >= bot)
                                break scan;

                            if ((cb <= top) || (ct <= top && cr <= left)){
                                i = 0;
                                break scan;
                            }
                        }
                        else {
                            if (cb <= top)
                                break scan;
                            
                            if ((ct >= bot) || (cb >= bot && cl >= right))
                                break;
                        }
                        if ((cl < right) && (cr > left)){
                            intersection(bitBltArea, clip, bitBltClip);
                            // Tested before the translation below changes bitBltClip.
                            boolean isLast = bitBltClip.equals(bitBltArea);
                            // bitBltDest is the same object as lineStart, so this moves the line
                            // start; a run-length line drawn afterwards begins here unless
                            // moveLineStartTo is called first.
                            bitBltDest.setLocation(bitBltClip.x, bitBltClip.y);
                            bitBltClip.translate(-x, -y);
                            // The rectangle carries the source offset and the point carries the
                            // destination, as rop3pixels(byte, CtxRectangle, Bitmap, CtxPoint)
                            // expects.
                            this.rop3pixels(opcode, bitBltClip, bm, bitBltDest);
                            if (isLast){
                                regionLastUsed = i;
                                break;
                            }
                        }
                    }
                    if (i == 0)
                        i = firstRect + 1;
                    else if (i <= firstRect)
                        i--;
                    else
                        i++;
                }
            }
            this.frameBuffer.newPixels(left, top, width, height);
        }
    }
    
    /**
     * Copies the part of the surface that lies within clipping, taken in surface coordinates, to
     * the destination point with the source-only rop3. When clipping misses the surface bounds
     * entirely, it is used as given.
     */
    public void bitbltTrick(CtxPoint destination, CtxRectangle clipping, Bitmap surface){
        
        if (this.frameBuffer != null){

            CtxRectangle area = this.trickClip;
            // trickClip is the shared scratch rectangle. intersection may write its result into
            // one of its own inputs because it reads all four edges before writing.
            this.trickClip.setBounds(0, 0, surface.getWidth(), surface.getHeight());
            if (!intersection(clipping, this.trickClip, this.trickClip))
                area = clipping;
            
            this.rop3pixels(ROP3_SRC, area, surface, destination);
            this.frameBuffer.newPixels(destination.x, destination.y, area.width, area.height);
        }
    }
    
    /**
     * Copies the whole bitmap to the point without applying the clip regions.
     */
    public void bitbltTrick(CtxPoint destination, Bitmap source){
        if (frameBuffer != null){
            rop3pixels(ROP3_SRC, source, destination);
            frameBuffer.newPixels(destination.x, destination.y, source.getWidth(),
                source.getHeight());
        }
    }
    
    /**
     * Writes the overlap of the first two rectangles into the third and returns true. When they do
     * not overlap, including when they only share an edge, it returns false and leaves the third
     * unchanged. Example: (0, 0, 10, 10) and (5, 5, 10, 10) give (5, 5, 5, 5).
     */
    private boolean intersection(CtxRectangle firstRect, CtxRectangle secondRect,
    CtxRectangle intersection) {
        
        boolean hit = true;
    
        int x1 = Math.max(firstRect.x, secondRect.x);
        int y1 = Math.max(firstRect.y, secondRect.y);
        int x2 = Math.min(firstRect.x + firstRect.width, secondRect.x + secondRect.width);
        int y2 = Math.min(firstRect.y + firstRect.height, secondRect.y + secondRect.height);
    
        if ((x1 < x2) && (y1 < y2))
            intersection.setBounds(x1, y1, x2 - x1, y2 - y1);
        else 
            hit = false;
            
        return hit;
    }
}
