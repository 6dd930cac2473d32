package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

/**
 * Run-length decode 8bpp data
 *
 */
final class RleDecode8 extends RleDecode {

    /**
     * Color history every bitmap starts from; initialize() restores it, so no history carries over
     * from the previous bitmap.
     */
    private static final byte PIXEL_ZERO_INITIAL_STATE = 0;
    private static final byte PIXEL_ONE_INITIAL_STATE  = (byte) 0xff;

    private byte[] output;

    private boolean isMultiColorSection;

    /**
     * pixelZero is always the most recent color and pixelOne the one before it; every run and raw
     * step shifts or swaps these two.
     */
    private byte pixelZero;
    private byte pixelOne;
    /**
     * Zero row used as the row above the first scanline for up runs. It only grows, and is reused
     * across bitmaps.
     */
    private byte[] initialScanLine = new byte[0];

    /**
     * Initialize variables for decoder.
     *
     * @param w
     *            The width of the target bitmap.
     *
     * @param h
     *            The height of the target bitmap.
     *
     * @param stream
     *            The input buffer.
     *
     * @param pixels
     *            The output buffer, i.e. the bitmap buffer.
     */
    protected void initialize(int w, int h, TwTwoReadStream stream, byte[] pixels) {
        isMultiColorSection = true;
        pixelZero = PIXEL_ZERO_INITIAL_STATE;
        pixelOne = PIXEL_ONE_INITIAL_STATE;
        super.initialize(w, h, 8, stream);
        output = pixels;

        // A freshly allocated array is already zero, so the loop only restates that.
        if (initialScanLine.length < w) {
            initialScanLine = new byte[w];

            for (int idx=0; idx<w; idx++) {
                initialScanLine[idx] = 0;
            }
        }
    }

    @Override
    protected void reset() {
        super.reset();
        output = null;
    }

    /**
     * Fill output buffer with raw data.
     *
     * @param length
     *            The number of pixels to read.
     *
     * @throws IOException
     */
    @Override
    protected void doRawData(int length) throws IOException {
        /*
         * If we are within a multicolor section, our state machine must be
         * reset, since, after reading a color, the next color is totally
         * independant of the previous one. If we are not in a multicolor
         * section, use a new color every second pixel.
         */
        try {
            if (!isMultiColorSection) {
                // Without explicit colors the raw pixels alternate pixelOne, pixelZero. For
                // example, length 5 writes One, Zero, One, Zero, One.
                final int limit = length >> 1;

                for (int i = 0; i < limit; i++) {
                    output[outputCount++] = pixelOne;
                    output[outputCount++] = pixelZero;
                }

                if ((length & 1) != 0) {
                    output[outputCount++] = pixelOne;

                    /*
                     * Reset state machine for check in
                     * doRunDataUp/doRunDataLeft; else, any number of raw values
                     * in a run would be treated as being an
                     * isMultiColorSection. These cases are totally different,
                     * since a single raw value must not be repeated for the
                     * single dataList run.
                     */
                    pixelOne = pixelZero;
                    pixelZero = output[outputCount - 1];
                }
            } else {
                // A single raw byte shifts the history by one. Longer raw runs replace both
                // entries with their last two bytes.
                if (length == 1) {
                    byte input1 = input.readByte();
                    output[outputCount++] = input1;

                    /*
                     * State machine.
                     */
                    pixelOne = pixelZero;
                    pixelZero = input1;
                } else {
                    input.readBytes(output, outputCount, length);

                    outputCount += length;

                    /*
                     * State machine.
                     */
                    pixelZero = output[outputCount - 1];
                    pixelOne = output[outputCount - 2];
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            // A write past the end of output ends this call without an error. The history keeps
            // whatever was last assigned.
            return;
        }
    }

    /**
     * Fill output buffer with dataList that follows horizontally.
     *
     * @param length
     *            The number of pixels to read.
     */
    @Override
    protected final void doRunDataLeft(int length) {
        // Nothing is drawn, and no extra history pixel is added, once the buffer end is reached.
        if (length == 0 || outputCount >= end) {
            return;
        }

        /*
         * Do not draw past bitmap buffer.
         */
        final int finalPixel = Math.min(end, outputCount + length);

        /*
         * A length of less than 20 is faster drawn pixel by pixel, to avoid the
         * extra instructions for arraycopy() (which are otherwise never
         * justified anyway).
         */
        if (length < 20) {
            while (outputCount < finalPixel) {
                output[outputCount++] = pixelZero;
            }
        } else {
            /*
             * Equally good, create an initial dataList array and then copy
             * with arraycopy(). Use large buffer, in hope of having to do as
             * few as possible arraycopy()s, possibly only one. For
             * bitmap-buffer borders, avoid drawing past the end. Manually
             * manage outputCount.
             */
            final byte[] line = GraphicsContext.getSolidLine(pixelZero,256);
            // The first copy lays down one solid line. For example, with 256 pixels and length
            // 1000, the copies are 256, 256 and then 488, each taken from the start of this run.
            int numValidPixels = line.length;
            int numToCopy = Math.min(numValidPixels, finalPixel - outputCount);

            System.arraycopy(line, 0, output, outputCount, numToCopy);
            outputCount += numToCopy;

            // This is the start of this run whenever the loop below runs, because the loop only
            // runs after a full line was copied.
            final int pixelCopyOrigin = outputCount - numValidPixels;

            /*
             * Copy pixels within the bitmap. Numtocopy is guaranteed to be
             * positive since otherwise we would not have got this far (see some
             * lines up).
             */
            while (outputCount < finalPixel) {
                numToCopy = Math.min(numValidPixels, finalPixel - outputCount);
                // numToCopy never exceeds outputCount - pixelCopyOrigin, so the source and target
                // ranges never overlap.
                System.arraycopy(output, pixelCopyOrigin, output, outputCount,
                        numToCopy);
                outputCount += numToCopy;

                numValidPixels += numToCopy;
            }
        }

        /*
         * Always add a new pixel, except when running to the end of a line.
         * Unless we are within a multicolor section, in which case the
         * pixelZero can be used over and over (state machine rule).
         */
        if (!isMultiColorSection && (outputCount < end)) {

            // Swap pixelZero and pixelOne
            final byte newPixel = pixelOne;
            // Outside a multicolor section, a left run of n pixels writes n + 1 pixels. The extra
            // one is the older color, which then becomes pixelZero.
            pixelOne = pixelZero;
            pixelZero = newPixel;

            output[outputCount++] = newPixel;
        }
    }

    /**
     * Fill output buffer with dataList from the scanline above.
     *
     * @param length
     *            The number of pixels to read.
     */
    @Override
    protected final void doRunDataUp(int length) {
        // Do not run past bitmap buffer end.
        final int finalPixel = Math.min(outputCount + length, end);

            // Negative only on the first row. That part copies zeros from initialScanLine because
            // there is no row above.
            int pixelCopyOrigin = outputCount - width;

           if (pixelCopyOrigin < 0) {
               final int numToCopy = Math.min(Math.abs(pixelCopyOrigin), length);
               System.arraycopy(initialScanLine, 0, output, outputCount, numToCopy);
               outputCount += numToCopy;
               pixelCopyOrigin = 0;
           }

           // numValidPixels tracks outputCount - pixelCopyOrigin, so each copy reads only pixels
           // that are already written and the chunk size doubles.
           int numValidPixels = width;

           // Copy pixels
           while (outputCount < finalPixel) {
               final int numToCopy = Math.min(numValidPixels, finalPixel - outputCount);
               System.arraycopy(output, pixelCopyOrigin, output, outputCount, numToCopy);
               outputCount += numToCopy;

               numValidPixels += numToCopy;
           }

           if (isMultiColorSection) {
               /*
                * If pixel color has changed since last time, the new color is
                * included in the last run in the section, which is the run we
                * are currently running. So shift the pixel by one, to get the
                * new color. Otherwise, just use the last color again (according
                * to the state machine algorithm).
                */
               final int index = outputCount - 1;
               // The last written pixel becomes pixelZero only if it differs, so a repeated color
               // keeps the history unchanged.
               final byte newPixel = ((index < 0 )? 0: output[index]);

               if (newPixel != pixelZero) {
                   pixelOne = pixelZero;
                   pixelZero = newPixel;
               }
           } else {
               /*
                * This is the messy part. When dataList is run over from the
                * scanLine above, the new color is included in the last written
                * value from the above scanline, but only if pixel's above
                * neighbour is pixelOne (third in color history). Of course,
                * this could state that by accident the value pixelZero was
                * just confirmed in our output buffer, when pixel's above
                * neighbour has pixelZero as its third neighbour again. In
                * that case, stay with pixelZero.
                */
               final int index = outputCount - width;

               // This is the pixel directly above the one about to be added. Before the first row
               // it counts as 0.
               byte newPixel = ((index < 0 )? 0: output[index]);

               // If the pixel above matches pixelOne, the new pixel takes pixelZero and the
               // history stays. Otherwise it takes pixelOne and the two entries swap.
               if (newPixel == pixelOne) {
                   newPixel = pixelZero;
               } else {
                   newPixel = pixelOne;

                   pixelOne = pixelZero;
                   pixelZero = newPixel;
               }

               /*
                * Add new pixel...
                */
               if (outputCount < end) {
                   output[outputCount++] = newPixel;
               }
           }
    }

    /*
     * Read lengths and setup flags and counters.
     */
    @Override
    protected void readLengths() throws IOException {

        // Bit 0x80 set means an up run, and bit 0x40 marks a multicolor section. For example, 0xC5
        // is a multicolor up run with 5 passed on.
        final int encoding = input.readUInt1();

        /*
         * Detect if we are in a multicolor section from the multicolor flag.
         * The flag must be read out here before passing the remaining bits
         * to interpretEncoding().
         */
        isMultiColorSection = (encoding & 0x40) != 0;

        /*
         * The len indicates a left run, i.e. a run horizontally. Since the flag
         * is used to indicate non-lft runs as well, the value must be inverted.
         * A flag of 0x00 means a left run, which is why the inverted value must
         * be assigned to <code>isLeftRun</code>.
         */
        isLeftRun = (encoding & 0x80) == 0;

        // Only the low six bits reach interpretEncoding(), so the flags never affect the lengths.
        interpretEncoding(encoding & 0x3f);
    }
}
