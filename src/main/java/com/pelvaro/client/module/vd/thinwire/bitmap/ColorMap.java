package com.pelvaro.client.module.vd.thinwire.bitmap;

/**
 * A color map object. Used to map direct color images to colors from
 * a device's color map.
 */
public class ColorMap {
    /**
     * Tunable parameters
     */
    private static final boolean ERROR_SPREADING = true;

    /**
     * Relative weight of the red component in matching colors.
     */
    private static final int RED_WEIGHT = 2;

    /**
     * Relative weight of the green component in matching colors.
     */
    private static final int GREEN_WEIGHT = 4;

    /**
     * Relative weight of the blue component in matching colors.
     */
    private static final int BLUE_WEIGHT = 1;

    /**
     * The number of bits to use for indexing the red component.
     * A value of 5 will index to 32 intensities, and require
     * a 32K lookup table.
     */
    private static final int RED_BITS = 5;

    /**
     * The number of bits to use for indexing the green component
     * A value of 5 will index to 32 intensities, and require
     * a 32K lookup table.
     */
    private static final int GREEN_BITS = 5;

    /**
     * The number of bits to use for indexing the blue component
     * A value of 5 will index to 32 intensities, and require
     * a 32K lookup table.
     */
    private static final int BLUE_BITS = 5;

    /**
     * Calculation parameters
     */
    private static final int RED_INDICES = 1 << RED_BITS;
    /**
     * Shift from an 8-bit component down to a table index: 8 - 5 = 3, so a component of 200 maps
     * to index 25.
     */
    private static final int RED_PROMOTE_SHIFT = 8 - RED_BITS;
    private static final int GREEN_INDICES = 1 << GREEN_BITS;
    private static final int GREEN_PROMOTE_SHIFT = 8 - GREEN_BITS;
    private static final int BLUE_INDICES = 1 << BLUE_BITS;
    private static final int BLUE_PROMOTE_SHIFT = 8 - BLUE_BITS;


    /**
     * Use SERPENTINE to reverse direction of error diffusion on alternate
     * scanlines.
     */
    private static final boolean SERPENTINE = false;

    /**
     * The color lookup table used to map from direct colors to indexed colors.
     */
    private final byte[] colorLookup = new byte[(RED_INDICES * GREEN_INDICES * BLUE_INDICES)];
    /**
     * The lookup table is built lazily on the first nearestMatch call and never rebuilt
     * afterwards.
     */
    private boolean lookupValid = false;

    /**
     * Map from red, green and blue values directly into the color lookup table.
     */
    private final byte red[];
    private final byte blue[];
    private final byte green[];

    /**
     * Accept the device's color palette components.
     */
    public ColorMap(byte red[], byte green[], byte blue[]) {
        this.red = red;
        this.blue = blue;
        this.green = green;
    }

    /**
     * Generate the lookup table for this map.
     */
    private void generateLookup(byte reds[], byte greens[], byte blues[]) {
        byte lookup[] = colorLookup;
        int i, d;
        // Only as many entries as the shortest component array are considered for matching.
        int entries = Math.min(reds.length, Math.min(greens.length, blues.length));

        /**
         * Unpromote and weight the color map.
         */
        int rpal[] = new int[entries];
        int gpal[] = new int[entries];
        int bpal[] = new int[entries];
        for (i = 0; i < entries; i++) {
            // Weights make green differences count 4x and red 2x relative to blue in the squared
            // distance.
            rpal[i] = ((reds[i] & 0xff) * RED_WEIGHT);
            gpal[i] = ((greens[i] & 0xff) * GREEN_WEIGHT);
            bpal[i] = ((blues[i] & 0xff) * BLUE_WEIGHT);
        }

        int rindex = 0;   /* thru rpal */
        int gindex = 0;   /* thru gpal */
        int bindex = 0;   /* thru bpal */
        int index = 0;    /* thru lookup */
        int rpromote = 0;
        int gpromote = 0;
        int bpromote = 0;
        // Squared red and green distances per palette entry are cached, so the innermost loop only
        // adds the blue term.
        int rd2[] = new int[entries];
        int gd2[] = new int[entries];
        // promoted values are weighted the same way as the palette entries
        for (rindex = 0, rpromote = 0; rindex < RED_INDICES; rindex++,
             rpromote += (1 << RED_PROMOTE_SHIFT) * RED_WEIGHT) {
            for (i = 0; i < entries; i++) {
                // For example, red index 25 gives rpromote 25 * 8 * 2 = 400, compared against the
                // palette red value times 2.
                d = rpromote - rpal[i];
                rd2[i] = d * d;
            }

            for (gindex = 0, gpromote = 0; gindex < GREEN_INDICES; gindex++,
                 gpromote += (1 << GREEN_PROMOTE_SHIFT) * GREEN_WEIGHT) {
                for (i = 0; i < entries; i++) {
                    d = gpromote - gpal[i];
                    gd2[i] = d * d;
                }

                for (bindex = 0, bpromote = 0; bindex < BLUE_INDICES; bindex++,
                     bpromote += (1 << BLUE_PROMOTE_SHIFT) * BLUE_WEIGHT) {

                    /* find the color which minimizes the distance metric */
                    int match_index = -1;
                    // The strict < below means ties go to the lowest palette index. With zero
                    // entries, match_index stays -1 and is stored as byte 0xff.
                    int distance = Integer.MAX_VALUE;
                    for (i = 0; i < entries; i++) {
                        final int bd = bpromote - bpal[i];
                        final int cdist = rd2[i] + gd2[i] + bd * bd;

                        if (cdist < distance) {
                            distance = cdist;
                            match_index = i;
                        }
                    }

                    // Entries fill red-major, then green, then blue, matching the bit layout that
                    // getClosestColor reads.
                    lookup[index++] = (byte) match_index;
                }
            }
        }

    }

    /**
     * Get the close matching index.
     */
    private final byte getClosestColor(int red, int green, int blue) {
        // For example, r=200, g=100, b=50 gives (25<<10)|(12<<5)|6 = 25990.
        return colorLookup[((red >> RED_PROMOTE_SHIFT) << (GREEN_BITS + BLUE_BITS)) |
                ((green >> GREEN_PROMOTE_SHIFT) << BLUE_BITS) |
                (blue >> BLUE_PROMOTE_SHIFT)];
    }

    /**
     * Map a src image to a destination using nearest match, spreading the
     * matching error along each scanline.
     */
    public void nearestMatch(int src[], byte dest[], int width, int height) {
        int w, h, offset;
        int rerror, gerror, berror;
        int sint, dint;
        int r, g, b;

        if (!lookupValid) {
            generateLookup(red, green, blue);
            lookupValid = true;
        }

        for (h = 0; h < height; h++) {
            // Error resets at each row start and only carries to the next pixel on the same row.
            rerror = 0;
            gerror = 0;
            berror = 0;
            offset = h * width;

            for (w = 0; w < width; w++, offset++) {
                // Source pixels are packed 0xRRGGBB; any bits above 23 are ignored.
                sint = src[offset];
                r = (sint >> 16) & 0xff;
                g = (sint >> 8) & 0xff;
                b = (sint) & 0xff;

                r += rerror;
                g += gerror;
                b += berror;
                // Clamping keeps each component in 0..255 so the shifted table index stays in
                // range.
                if (r < 0) r = 0;
                else if (r > 255) r = 255;

                if (g < 0) g = 0;
                else if (g > 255) g = 255;

                if (b < 0) b = 0;
                else if (b > 255) b = 255;

                // Source and destination share the same offset, so both use width as their row
                // stride.
                dint = (dest[offset] = getClosestColor(r, g, b)) & 0xff;
                // The chosen index is read unsigned, so the component arrays must cover every
                // index stored in the lookup table.
                rerror = r - (red[dint] & 0xff);
                gerror = g - (green[dint] & 0xff);
                berror = b - (blue[dint] & 0xff);
            } // for w
        } // for h
    }
}
