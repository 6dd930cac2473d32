/*
 * Reads little-endian integers, short variable-length integers, ASCII strings and byte runs from a
 * window of a byte array, moving the window forward as it reads. The window is offset plus length.
 * Every read checks length first and throws IllegalStateException when too few bytes remain, then
 * advances offset and shrinks length by the bytes consumed. The constructors and readBuffer share
 * the backing array rather than copying it, so a slice and its parent read the same bytes through
 * separate cursors. copyData, copyVarData and readData hand out bytes in arrays the buffer does
 * not hold.
 */
package com.pelvaro.sdk.cgp;

import java.net.ProtocolException;

public final class CGPBuffer {
    /**
     * Backing array, which can be larger than the readable window described by offset and length.
     */
    public byte[] data;
    public int    length;
    public int    offset;

    public CGPBuffer() {
        this.data = new byte[0];
    }

    /**
     * Shares the same data array; only the cursor fields are duplicated, so the two buffers
     * advance independently.
     */
    public CGPBuffer(CGPBuffer cgpBuffer) {
        this.data   = cgpBuffer.data;
        this.offset = cgpBuffer.offset;
        this.length = cgpBuffer.length;
    }

    public CGPBuffer(byte[] data) {
        this.data   = data;
        this.offset = 0;
        this.length = data.length;
    }

    public CGPBuffer(byte[] data, int offset, int length) {
        this.data   = data;
        this.offset = offset;
        this.length = length;
    }

    public final byte[] copyData() {
        return copyData(this.length);
    }

    /**
     * Returns a new array holding the next count bytes and moves the cursor past them.
     */
    public final byte[] copyData(int count) {
        if (this.length < count) {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        byte[] copy = new byte[count];
        System.arraycopy(this.data, this.offset, copy, 0, count);
        this.offset += count;
        this.length -= count;
        return copy;
    }

    /**
     * Reads a length-prefixed field: a readVarInt length, then that many bytes. For example,
     * prefix 0x03 is followed by three bytes.
     */
    public final byte[] copyVarData() {
        return copyData(readVarInt());
    }

    public final String readAsciiString(int count) {
        if (this.length < count) {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        char[] chars = new char[count];
        // length is reduced up front because the check above ensures the loop consumes exactly
        // count bytes.
        this.length -= count;
        for (int index = 0; index < count; index++) {
            int position = this.offset;
            this.offset = position + 1;
            // Each byte is masked to 0..255 and widened to a char, so bytes map one-to-one onto
            // code points U+0000 to U+00FF.
            chars[index] = (char) (this.data[position] & 255);
        }
        return new String(chars);
    }

    public final CGPBuffer readBuffer(int count) {
        if (count > this.length) {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        // The slice shares data with this buffer, and the parent's cursor skips past it.
        CGPBuffer buffer = new CGPBuffer(this.data, this.offset, count);
        this.offset += count;
        this.length -= count;
        return buffer;
    }

    public final void readData(byte[] dest, int destOffset, int count) {
        if (this.length < count) {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        System.arraycopy(this.data, this.offset, dest, destOffset, count);
        this.offset += count;
        this.length -= count;
    }

    public final void readReservedByte() throws ProtocolException {
        if (readUInt8() != 0) {
            throw new ProtocolException("Non-zero reserved byte");
        }
    }

    public final int readUInt16() {
        if (this.length < 2) {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        this.length -= 2;
        // Little-endian: the first byte is the low byte, so bytes 0x34 0x12 give 0x1234.
        int low = (this.data[this.offset] & 255) | 0;
        this.offset++;
        int value = low | ((this.data[this.offset] & 255) << 8);
        this.offset++;
        return value;
    }

    /**
     * The result is a Java int, so a top byte of 0x80 or more yields a negative value.
     */
    public final int readUInt32() {
        if (this.length < 4) {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        this.length -= 4;
        int byte0 = (this.data[this.offset] & 255) | 0;
        this.offset++;
        int byte1 = (this.data[this.offset] & 255) << 8;
        this.offset++;
        int low = byte0 | byte1;
        int byte2 = (this.data[this.offset] & 255) << 16;
        this.offset++;
        int lowThree = low | byte2;
        int byte3 = (this.data[this.offset] & 255) << 24;
        this.offset++;
        return lowThree | byte3;
    }

    public final int readUInt8() {
        if (this.length < 1) {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        this.length--;
        int value = this.data[this.offset] & 255;
        this.offset++;
        return value;
    }

    // One byte, or two when the high bit of the first byte is set (7 low bits first).
    public final int readVarInt() {
        // Bytes 0x85 0x02 give (2 << 7) | 5 = 261. A first byte below 0x80 is returned alone, and
        // two-byte values top out at (255 << 7) | 127 = 32767.
        int first = readUInt8();
        if ((first & 128) != 128) {
            return first;
        }
        return (readUInt8() << 7) | (first & 127);
    }

    /**
     * Advances without reading, under the same bounds rule as the reads.
     */
    public final void skipData(int count) {
        if (count > this.length) {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        this.offset += count;
        this.length -= count;
    }
}
