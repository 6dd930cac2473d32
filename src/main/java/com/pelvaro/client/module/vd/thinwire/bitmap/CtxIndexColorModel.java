/*
 * Resolves pixel indexes to ARGB colors through a palette that is either the base palette or a
 * 256-entry array filled by remapping base entries through a byte index table. Remapped arrays are
 * taken from and returned to one static pool shared by all instances, with every access
 * synchronized on it. cachePalette records whether the current array came from the pool, so it is
 * pushed back when replaced. An optional alpha pixel makes one index read as zero, and alpha
 * channel mode keeps palette alpha bits instead of forcing opacity.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.util.Stack;

public final class CtxIndexColorModel extends ColorModel {
    // Shared pool of recycled palette arrays.
    private static final Stack<int[]> stock = new Stack<int[]>();

    private int[] palette; 
    private int[] basePalette;
    private int alphaPixel;
    private boolean alphaPixelMode = false;
    private boolean alphaMode = false;
    /**
     * True only while palette holds an array taken from stock, which must be pushed back before
     * the reference is replaced.
     */
    private boolean cachePalette = false;


    CtxIndexColorModel(int[] palette) {
        basePalette = palette;
        this.palette = basePalette;
    }   


    CtxIndexColorModel(int[] palette, byte[] indexPalette) {
        if (indexPalette == null) {
            basePalette = palette;
            this.palette = basePalette;
        } else {
            basePalette = palette;
            // A pooled array is fetched first so mapPixels writes into it rather than into
            // basePalette.
            getCachePalette();
            mapPixels(palette, indexPalette);
        }
    }

    CtxIndexColorModel(int[] palette, byte[] indexPalette, int alphaPixel) {
        this(palette, indexPalette);
        setAlphaPixel(alphaPixel);
    }

    void setPalette(int[] palette) {
        if (cachePalette) {
            synchronized(stock) {
                stock.push(this.palette);
            }
            cachePalette = false;
        }
        this.palette = palette;
    }

    void setPalette(int[] palette, int alphaPixel) {
        setPalette(palette);
        setAlphaPixel(alphaPixel);
    }

    void setPalette(byte[] indexPalette) {
        if (indexPalette == null) {
            useBasePalette();
        } else {
            // An array already held from the pool is reused, so no second one is taken.
            if (!cachePalette) {
                getCachePalette();
            }
            mapPixels(basePalette, indexPalette);
        }
    }

    void setPalette(byte[] indexPalette, int alphaPixel) {
        setPalette(indexPalette);
        setAlphaPixel(alphaPixel);
    }

    void useBasePalette() {
        if (cachePalette) {
            synchronized(stock) {
                stock.push(palette);
            }
            cachePalette = false;
        }
        palette = basePalette;
        // base palette has no alpha channel
        alphaPixelMode = false;
    }

    void setAlphaPixel(int pixel) {
        // A negative pixel, such as -1, turns alpha pixel mode off while still storing the value.
        alphaPixelMode = pixel >= 0;
        alphaPixel = pixel;
    }

    void clearAlphaPixel() {
        alphaPixelMode = false;
    }
    
    private void getCachePalette() {
        synchronized(stock) {
            if (stock.empty()) {
                // New arrays hold 256 entries, one per possible unsigned byte index.
                palette = new int[256];
            } else {
                palette = (int[])stock.pop();
            }
        }
        cachePalette = true;    
    }

    private void mapPixels(int[] palette, byte[] indexPalette) {
        // Entry i takes the base color at the unsigned index byte, so byte 0xFF reads
        // palette[255]. Entries past indexPalette.length keep whatever the array already held.
        int colorCount = indexPalette.length;
        for (int i = 0; i < colorCount; i ++) {
            this.palette[i] = palette[indexPalette[i] & 0xff];
        }
    }

    void setAlphaChannelMode() {
        alphaMode = true;
    }

    /**
    * @return an int[] contains pixel color mapping tables.
    */
    int[] getPalette(int[] newPalette) {
        // Copies the whole current palette, so newPalette must be at least that long.
        System.arraycopy(palette,0,newPalette,0,palette.length);
        return newPalette;
    }


    // These routines return 0-255 values.

    public int getRed(int pixel) { 
        return( alphaPixelMode && pixel == alphaPixel ? 0 : (palette[pixel] & 0x00ff0000) >> 16);
    }

    public int getGreen(int pixel) { 
        return( alphaPixelMode && pixel == alphaPixel ? 0 : (palette[pixel] & 0x0000ff00) >> 8);
    }

    public int getBlue(int pixel) {
        return( alphaPixelMode && pixel == alphaPixel ? 0 : palette[pixel] & 0x000000ff);
    }

    public int getAlpha(int pixel) { 
        return( alphaPixelMode && pixel == alphaPixel ? 0 :
                (alphaMode ? (palette[pixel] & 0xff000000) >>> 24 : 255));
    }

    public int getRGB(int pixel) {
        // Without alpha mode the top byte is forced to 0xFF, e.g. 0x00123456 becomes 0xFF123456.
        return( alphaPixelMode && pixel == alphaPixel ? 0 :
                (alphaMode ? palette[pixel] : (palette[pixel] | 0xff000000)));
    }
}
