package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;

/**
 * Run-length decoder for 1bpp and 4bpp data
 */
class RleDecodeByte extends RleDecode {

    protected byte[] output;
    protected int pixelMask;
    /**
     * scan is the number of bytes per padded row.
     */
    private int scan;
    private int scanLineSize;

    /**
     * Output keeps one byte per pixel. lastScanLine holds the padded row above the current
     * position, and up runs and left runs read from it.
     */
    protected byte[] lastScanLine = new byte[0];

    /**
     * scan is bytes per padded row, so the row buffer holds scan * 8 / bpp pixels. For example, 4
     * bytes at 4bpp gives 8 pixels.
     */
    protected void initialize(int w, int h, int scan, int bpp, TwTwoReadStream stream, byte[] pixels) {
        initialize(w, h, bpp, stream);
        this.scan = scan;
        output = pixels;
        initializeScanLineBuffer(scan * 8 / bpp);

        /*
         * Set the appropriate pixel mask.
         */
        switch (bpp) {
        // Other bpp values leave pixelMask as it was.
        case 1:
            pixelMask = (1 << 1) - 1;
            break;

        case 4:
            pixelMask = (1 << 4) - 1;
            break;
        }
    }

    @Override
    protected void reset() {
        super.reset();
        output = null;
    }

    /**
     * Initialize the scan line buffer.
     *
     * @param size
     *            The number of pixels in the scan line buffer.
     */
    protected void initializeScanLineBuffer(int size) {
        /*
         * Create a new lastScanLine array if it is smaller than the requested
         * size.
         */
        if (lastScanLine.length < size) {
            // The buffer only grows. Only the first size entries are cleared, and scanLineSize
            // marks the part in use.
            lastScanLine = new byte[size];
        }

        /*
         * Clear the lastScanLine array.
         */
        for (int idx = 0; idx < size; idx++) {
            // Zeroing makes an up run on the first row produce color 0.
            lastScanLine[idx] = 0;
        }

        scanLineSize = size;
    }

    /**
     * Copy decoded rows since the last state-line into scanLine buffer, so that
     * runs from above can be copied from it.
     */
    protected final void updateScanlineBuffer() {
        // Columns before scanPos come from the current row and the rest from the previous one. For
        // example, with width 10 and outputCount 23, output[20..23) goes to entries 0-2 and
        // output[13..20) to entries 3-9.
        final int scanPos = outputCount % width;

        final int scanStart = outputCount - scanPos;

        /** Insert the current partial row of <code>output[]</code> into beginning of scan line buffer */
        System.arraycopy(output, scanStart,
                lastScanLine, 0, scanPos);

        // On the first row there is no previous row, so the remaining entries keep their cleared
        // values.
        if (scanStart > 0) {
            /** Insert the rest of the previous row of <code>output[]</code> into the scan line buffer. */
            System.arraycopy(output, (outputCount - width),
                    lastScanLine, scanPos, (width - scanPos));
        }
    }

    /**
     * Fill output buffer with raw data.
     *
     * @param length
     *            The length encoding of the raw data. This value represents the
     *            number of pixel bytes raw pixels consists of. But, since one
     *            such pixel-byte can represent 1 or 4 pixels depending on bpp,
     *            the length must be adjusted accordingly to be equivalent to
     *            number of pixels.
     *
     * @throws IOException
     */
    @Override
    protected void doRawData(int length) throws IOException {

        /*
         * Reduce array index checks by precalculating the end of each
         * scanline, and checking it outside the loop.
         */
        int nextPadBoundary = (outputCount + width - (outputCount % width));

        for (int i = 0; i < length; i++) {

            try {
                // Each input byte holds 8 / bpp pixels, high bits first. For example, at 4bpp,
                // 0xA3 gives 0xA then 0x3.
                final int inByte = input.readUInt1();

                /*
                 * Start from the left and process all bits.
                 */
                int scanIndex = outputCount % width;

                for (int bit = 8 - bpp; bit >= 0; bit -= bpp) {
                    final byte pixel = (byte) ((inByte >> bit) & pixelMask);

                    // Pixels go to output only before the row boundary, but lastScanLine records
                    // every one.
                    if (outputCount < nextPadBoundary) {
                        output[outputCount++] = pixel;
                    }

                    /*
                     * Always update the lastScanLine buffer.
                     */
                    lastScanLine[scanIndex++] = pixel;
                }

                // The boundary is checked only after a whole input byte, so it advances one row at
                // a time.
                if (outputCount >= nextPadBoundary) {
                    nextPadBoundary += width;
                }
            }

            catch (IndexOutOfBoundsException ex) {
                // An index past either buffer ends the raw data quietly.
                return;
            }
        }
    }

    /**
     * Fill output buffer with data that follows horizontally.
     *
     * @param length
     *            The length encoding of the data that follows horizontally.
     */
    @Override
    protected void doRunDataLeft(int length) {

        /*
         * Length is a counter of bytes; each byte repeats the previous
         * pixel-byte.
         *
         * lastScanLine index is counted by pixelInBuff, with a stride of 1.
         * Populate next line to write by pixelOutBuff. Also captures
         * wraparound.
         */
        int nextPadBoundary = (outputCount + width - (outputCount % width));
        final int ppb = 8 / bpp;
        // This is the start of the previous pixel-byte in lastScanLine, wrapping into the end of
        // the padded row. For example, column 0 with ppb 2 and scanLineSize 8 gives origin 6.
        final int pixelCopyOrigin = (((outputCount % width) + scanLineSize
                - ppb) % scanLineSize);

        try {
            int pixelInByte = 0;
            int pixelInBuff = pixelCopyOrigin;
            // The write position is the current column. The repeated pixels are also stored there,
            // so later up runs see them.
            int pixelOutBuff = (pixelInBuff + ppb) % scanLineSize;

            for (int i = 0; i < length; i++) {
                /*
                 * For each byte-pixel, loop until all available pixels in it
                 * are drawn.
                 */
                for (int pixel = ppb; pixel > 0; pixel--) {

                    final byte color = lastScanLine[pixelInBuff++];

                    /*
                     * Write color in dataList that follows horizontally. Where
                     * to store it in OUTPUT and in scanLine buffer is well
                     * known. This is not equal to an inbuff pixel, but
                     * generated from a sequence of pixels with possible large
                     * differences in their original inbuff position.
                     */
                    if (outputCount < nextPadBoundary) {
                        if (outputCount >= end) {
                            return;
                        }

                        output[outputCount++] = color;
                    }

                    /*
                     * Always copy newly recorded colors from the dataList that
                     * follows horizontally.
                     */
                    lastScanLine[pixelOutBuff++] = color;

                    /*
                     * Loop PPB times until a full bitmap byte is filled, then
                     * start again at the copy origin.
                     */
                    pixelInByte++;

                    // Every repetition rereads the same ppb source pixels, so the whole run
                    // repeats one pixel-byte.
                    if (pixelInByte >= ppb) {
                        pixelInByte = 0;
                        pixelInBuff = pixelCopyOrigin;
                    }
                }

                if (outputCount >= nextPadBoundary) {
                    nextPadBoundary += width;
                    // The write position wraps only at a row boundary.
                    pixelOutBuff %= scanLineSize;
                }
            }
        }

        catch (IndexOutOfBoundsException ex) {
            return;
        }
    }

    /**
     * Fill output buffer and scanline buffer with data from the scanline above.
     *
     * @param length
     *            The length encoding of the data from the scanline above.
     */
    @Override
    protected void doRunDataUp(int length) {
        final int ppb = 8 / bpp;
        /*
         * Column of the current pixel in the scan line buffer.
         */
        int pixelCopyOrigin = outputCount % width;
        /*
         * The range of pixels to copy, without calling begin- and
         * end-array-outside.
         */
        final int pixelsToScanEnd = width - pixelCopyOrigin;
        // length counts bytes. pixelScan is the padded row size in pixels.
        final int pixelCount = length * ppb;
        final int temp = pixelCopyOrigin + pixelCount;
        final int pixelScan = ppb * scan;
        // For example, at 4bpp with a 4-byte row, column 3 and length 3, temp is 9 and pixelScan
        // is 8. That gives 0 whole lines and 1 pixel over.
        final int wholeLines =  ((temp / pixelScan) - 1);
        final int pixelsOver = (temp % pixelScan);

        try {
            /*
             * Special cases of the copy:
             *
             * 1) The copy goes over the end of the scanline but covers no
             * whole line. Two copies must be made from lastScanLine to output,
             * the end of this scanline and the start of the next one.
             *
             * 2) The copy stays within the scanline, one copy in to output.
             *
             * 3) The copy covers whole lines and the end of this scanline
             * lies within the output.
             *
             * 4) The copy runs over the end of the output.
             *
             * 5) The copy ends with a partial line within the output.
             */

            /*
             * Case 1 or 2
             */
            if (wholeLines < 1) {
                /*
                 * 1
                 */
                if (pixelsToScanEnd < pixelCount) {
                    /*
                     * Finish this scanline in output.
                     */
                    System.arraycopy(lastScanLine, pixelCopyOrigin, output,
                                outputCount, pixelsToScanEnd);
                    outputCount += pixelsToScanEnd;

                    /*
                     * Start of next scanline in output.
                     */
                    final int more = Math.min(pixelsOver, (end - outputCount));
                    System.arraycopy(lastScanLine, 0, output, outputCount, more);
                    outputCount += more;
                }

                /*
                 * 2
                 */
                else {
                    // This copy is not clamped to end, unlike the other cases.
                    System.arraycopy(lastScanLine, pixelCopyOrigin, output,
                                outputCount, pixelCount);
                    outputCount += pixelCount;
                }
            }

            /*
             * Case 3, 4 or 5
             */
            else {
                /*
                 * 3
                 */
                if ((outputCount + pixelsToScanEnd) <= end) {
                    /*
                     * Pixels to scanEnd are not running over end. Finish this
                     * scanline in output.
                     */
                    System.arraycopy(lastScanLine, pixelCopyOrigin, output,
                            outputCount, pixelsToScanEnd);
                    outputCount += pixelsToScanEnd;

                    // Every copied row comes from the same lastScanLine contents, because each row
                    // of an up run repeats the row above it.
                    for (int i = 0; i < wholeLines; i++) {
                        System.arraycopy(lastScanLine, 0, output, outputCount,
                                    width);
                        outputCount += width;
                    }

                    /*
                     * Case 4
                     */
                    if ((outputCount + pixelsOver) > end) {
                        /*
                         * Copying all pixelsOver would run over the end, so
                         * copy only up to the end and set outputCount = end.
                         */
                        System.arraycopy(lastScanLine, 0, output, outputCount,
                                (end - outputCount));
                        outputCount = end;
                    }

                    /*
                     * Case 5
                     */
                    else {
                        /*
                         * Start of next scanline in output.
                         */
                        System.arraycopy(lastScanLine, 0, output, outputCount,
                                pixelsOver);
                        outputCount += pixelsOver;
                    }
                }

                /*
                 * Case 4
                 */
                else {
                    /*
                     * Finishing this scanline would run over the end, so copy
                     * only up to the end and set outputCount = end.
                     */
                    System.arraycopy(lastScanLine, pixelCopyOrigin, output,
                            outputCount, (end - outputCount));
                    outputCount = end;
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            return;
        }
    }

    /**
     * Read lengths and setup flags and counters.
     */
    @Override
    protected void readLengths() throws IOException {

        final int encoding = input.readUInt1();
        runLength = encoding & 0x0f;
        // Bits 4-6 give the raw length and bits 0-3 the run length. For example, 0x25 is a left
        // run with 2 raw bytes and a run of 6.
        rawLength = (encoding >> 4) & 0x07;

        /*
         * The len indicates a left run, i.e. a run horizontally. Since the flag
         * is used to indicate non-lft runs as well, the value must be inverted.
         * A flag of 0x00 means a left run, which is why the inverted value must
         * be assigned to <code>isLeftRun</code>.
         */
        isLeftRun = (encoding & 0x80) == 0;

        /*
         * If a rawLength of 7 is transmitted, then read an extended packed
         * value.
         */
        if (rawLength == 7) {
            // 7 is an escape value, so the longer value follows in the stream.
            rawLength = readBigNum();
        }

        /*
         * If a runLength of 0xf is transmitted, then read an extended packed
         * value.
         */
        if (runLength == 0xf) {
            runLength = readBigNum();
        }

        /**
         * The run length is transmitted as one less than its value.
         */
        runLength++;
    }
}
