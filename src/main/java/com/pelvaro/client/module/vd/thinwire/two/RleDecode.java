/*
 * Decodes run-length encoded bitmaps for several pixel formats. The static rleDecompressCommon
 * entry points take a pooled subclass for the format type and initialise it with the size, input
 * stream and output array. Small bitmaps are then copied as raw data; larger ones go through
 * rleDecompress2D, which reads one order at a time through the subclass's readLengths, copies
 * rawLength literal pixels, then repeats runLength pixels from the left or from the line above.
 * interpretEncoding and readBigNum turn order codes into those lengths.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;
import java.net.ProtocolException;

abstract class RleDecode extends BitmapDecoder {
    /**
     * Decoders are re-used - one per bitmap format.
     */
    private static final RleDecode[] decoders = new RleDecode[7];

    /** Smallest size of (raw) bitmap to attempt to RLE encode. */
    private static final int MIN_ENCODED_LENGTH = 32;

    protected static final int RLE_2D_UP_RUN_MASK = 0x80;
    protected static final int RLE_2D_RUN_LEN_MASK = 7;
    protected static final int RLE_2D_RAW_LEN_MASK = 120;
    protected static final int RLE_2D_RUN_1BYTE = 6;
    protected static final int RLE_2D_RUN_2BYTE = 7;
    protected static final int RLE_2D_RAW_1BYTE = 14;
    protected static final int RLE_2D_RAW_2BYTE = 15;

    protected int bpp;
    protected int height;
    protected int width;
    protected int end;
    protected int outputCount;
    protected int rawLength;
    protected int runLength;
    protected int photographicWeighting;
    protected boolean isLeftRun;
    protected TwTwoReadStream input;

    private static final RleDecode getRleDecoder(int type) {
        RleDecode rle;
        synchronized (decoders) {
            rle = decoders[type];
            decoders[type] = null;
        }

        // Types 1 and 2 both get the byte decoder and types 4 and 5 both get the int decoder; any
        // other type yields null.
        if (null == rle)
            switch (type) {
            case 1:
                rle = new RleDecodeByte();
                break;

            case 2:
                rle = new RleDecodeByte();
                break;

            case 3:
                rle = new RleDecode8();
                break;

            case 4:
                rle = new RleDecodeInt();
                break;

            case 5:
                rle = new RleDecodeInt();
                break;

            default:
                rle = null;
                break;
            }

        return rle;
    }

    /**
     * Common rle decode tail.
     */
    static final void rleDecompressCommon(int type, int width, int height,
            TwTwoReadStream input, byte[] pixels) throws IOException {
        RleDecode rle = getRleDecoder(type);
        try {
            int bytesPerLine;

            switch (type) {
            case 1:
                // Type 1 is one bit per pixel, so a width of 10 gives (10+7)/8 = 2 bytes per line;
                // type 2 is four bits per pixel, so a width of 5 gives (5+1)/2 = 3.
                bytesPerLine = (width + 7) / 8;
                ((RleDecodeByte) rle).initialize(width, height, bytesPerLine,
                        1, input, pixels);
                break;

            case 2:
                bytesPerLine = (width + 1) / 2;
                ((RleDecodeByte) rle).initialize(width, height, bytesPerLine,
                        4, input, pixels);
                break;

            case 3:
                bytesPerLine = width;
                ((RleDecode8) rle).initialize(width, height, input, pixels);
                break;

            case 4:
            case 5:
                throw new IllegalArgumentException(
                        "Not a byte sized bitmap format: " + type);

            case 6:
                throw new ProtocolException("Unsupported decoder type: " + type);

            default:
                throw new ProtocolException("Bad decoder type: " + type);
            }

            // Bitmaps under 32 bytes are sent unencoded. For example, an 8 by 3 one-bit bitmap is
            // 1*3 = 3 bytes, which doRawData reads directly.
            if (bytesPerLine * height < MIN_ENCODED_LENGTH)
                rle.doRawData(bytesPerLine * height);
            else
                rle.rleDecompress2D();
        } finally {
            // Runs even when decoding throws, so the decoder goes back to its slot with its stream
            // reference dropped; a null decoder from an unknown type is not stored.
            if (rle != null) {
                rle.reset();
                decoders[type] = rle;
            }
        }
    }

    /**
     * Common rle decode tail.
     */
    static final void rleDecompressCommon(int type, int width, int height,
            TwTwoReadStream input, int[] pixels, boolean isPhotoCodec)
            throws IOException {
        RleDecodeInt rle = (RleDecodeInt) getRleDecoder(type);
        try {
            int bpp;
            int bytesPerLine;

            switch (type) {
            case 1:
            case 2:
            case 3:
                throw new IllegalArgumentException(
                        "Not a int sized bitmap format: " + type);

            case 4:
                bpp = 16;
                bytesPerLine = width * 2;
                break;

            case 5:
                bpp = 24;
                bytesPerLine = width * 3;
                break;

            case 6:
                throw new ProtocolException(
                        "Unsupported decoder type: " + type);

            default:
                throw new ProtocolException("Bad decoder type: " + type);
            }

            rle.initialize(width, height, bpp, input, pixels, isPhotoCodec);
            // The threshold counts bytes but doRawData is given pixels, and the photographic codec
            // is turned off for raw data. For example, a 4 by 3 bitmap at 16 bits is 8*3 = 24
            // bytes, so doRawData(12) is called.
            if (bytesPerLine * height < MIN_ENCODED_LENGTH) {
                rle.disablePhotoCodec();
                rle.doRawData(width * height);
            } else
                rle.rleDecompress2D();
        } finally {
            if (rle != null) {
                rle.reset();
                decoders[type] = rle;
            }
        }
    }

    /**
     * Codes 0-22 give a run of code pixels with no raw data; 24-34 give a run of code-24 with 1
     * raw; 36-40 give a run of code-36 with 2 raw; 42-52 give no run with code-39 raw; 54-58 give
     * a run of 1 with code-51 raw; 60-61 give a run of 2 with code-57 raw. Codes 23, 35, 41, 53,
     * 59, 62 and 63 mark lengths that readBigNum reads from the stream.
     */
    protected final void interpretEncoding(int code) throws IOException {
        /* Unpack the order code. */
        if (code > 59) {
            if (code == 63) {
                rawLength = runLength = 0xFF;
            } else {
                runLength = 2;
                rawLength = code == 62 ? 0xFF : code - 57;
            }
        } else if (code > 53) {
            runLength = 1;
            rawLength = code == 59 ? 0xFF : code - 51;
        } else if (code > 41) {
            runLength = 0;
            rawLength = code == 53 ? 0xFF : code - 39;
        } else if (code > 35) {
            runLength = code == 41 ? 0xFF : code - 36;
            rawLength = 2;
        } else if (code > 23) {
            runLength = code == 35 ? 0xFF : code - 24;
            rawLength = 1;
        } else {
            runLength = code == 23 ? 0xFF : code;
            rawLength = 0;
        }

        // The raw length is read before the run length, so code 63 expects its two escaped values
        // in that order.
        if (rawLength == 0xFF)
            rawLength = readBigNum();
        if (runLength == 0xFF)
            runLength = readBigNum();

        // The final run is one more than the encoded value. For example, code 27 sets a run of 3
        // and a raw length of 1, and ends with a run of 4.
        runLength++;
    }

    /**
     * A byte below 255 is the value itself. 255 escapes to a two-byte value, and 65535 in that
     * field escapes to a four-byte value, so 255 followed by 300 as two bytes gives 300.
     */
    protected int readBigNum() throws IOException {
        int l = input.readUInt1();
        if (l == 255)
            // escape to a 2 byte, then a 4 byte length
            if ((l = input.readUInt2()) == 65535)
                l = input.readInt4();
        return l;
    }

    protected final void initialize(int width, int height, int bpp,
            TwTwoReadStream input) {
        this.input = input;
        this.height = height;
        this.width = width;
        this.bpp = bpp;
        // end counts pixels, so a 10 by 4 bitmap gives 40.
        end = width * height;
        outputCount = 0;
    }

    protected void reset() {
        // Drops the stream so that a pooled decoder does not keep it between bitmaps.
        input = null;
    }

    protected void rleDecompress2D() throws IOException {
        // The loop stops only when outputCount reaches end, so it relies on the subclass raw and
        // run methods advancing outputCount. isLeftRun, set while reading lengths, chooses the
        // direction of each run.
        while (outputCount < end) {
            readLengths();

            if (rawLength != 0)
                doRawData(rawLength);

            if (isLeftRun)
                doRunDataLeft(runLength);
            else
                doRunDataUp(runLength);
        }

    }

    protected abstract void doRawData(int rawLength) throws IOException;

    protected abstract void doRunDataLeft(int runLength) throws IOException;

    protected abstract void doRunDataUp(int runLength) throws IOException;

    protected abstract void readLengths() throws IOException;
}
