/*
 * Buffers the payload of one winstation driver command as it arrives through consumeData, then
 * reads it back as little-endian integers, byte runs and strings through the ReadStream methods.
 * Data is appended at count, and resetRead sets position to 0 and limit to count, so a reader sees
 * only bytes appended before that call. Each read first calls need, so a short payload gives
 * EOFException rather than an index error. Once endConsuming runs, further data is dropped.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.Platform;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.ReadStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;

/**
 * Holds the payload of one winstation driver command. The dispatcher appends the payload, maybe
 * in pieces, then the driver calls resetRead and reads it; resetWrite discards it for the next
 * command. Reads never block: reading past the buffered bytes throws EOFException.
 */
public class WDStream implements DataConsumer, ReadStream {

    private static final int INITIAL_SIZE = 2048;
    /**
     * Cap of 65536 bytes on one buffered command; consumeData throws ProtocolException rather than
     * grow past it.
     */
    private static final int MAX_SIZE = 0x10000;

    private byte[] buffer = new byte[INITIAL_SIZE];
    private int count = 0;
    private int position = 0;
    /**
     * End of the readable region, fixed by resetRead; bytes appended after that call stay
     * unreadable until the next resetRead.
     */
    private int limit = 0;
    /**
     * Set by endConsuming and never cleared here, so all later consumeData calls are ignored.
     */
    private boolean isClosed = false;

    public WDStream() {
    }

    // ------------------------------------------------------------
    // DataConsumer
    // ------------------------------------------------------------

    public synchronized void consumeData(byte[] data, int offset, int length) throws IOException {
        if (isClosed) {
            return;
        }
        int needed = count + length;
        if (needed > buffer.length) {
            if (needed > MAX_SIZE) {
                throw new ProtocolException("Command of " + needed + " bytes exceeds " + MAX_SIZE);
            }
            // Capacity doubles until it covers needed: with a 2048-byte buffer and needed 5000,
            // newSize goes 4096 then 8192.
            int newSize = buffer.length;
            while (newSize < needed) {
                newSize <<= 1;
            }
            byte[] grown = new byte[Math.min(newSize, MAX_SIZE)];
            // Only the first count bytes hold payload, so only they are carried over.
            System.arraycopy(buffer, 0, grown, 0, count);
            buffer = grown;
        }
        System.arraycopy(data, offset, buffer, count, length);
        count = needed;
    }

    public synchronized void endConsuming(int reason, Throwable cause) {
        isClosed = true;
        resetWrite();
    }

    public void warn(Throwable cause) {
    }

    /**
     * Starts reading the buffered payload from its first byte.
     */
    public synchronized void resetRead() {
        position = 0;
        limit = count;
    }

    /**
     * Discards the buffered payload.
     */
    public synchronized void resetWrite() {
        count = 0;
        position = 0;
        limit = 0;
    }

    // ------------------------------------------------------------
    // ReadStream
    // ------------------------------------------------------------

    private void need(int n) throws EOFException {
        // A negative n is rejected too, so readBytes and skipBytes can never move position
        // backwards.
        if (n < 0 || n > limit - position) {
            throw new EOFException();
        }
    }

    public synchronized byte readByte() throws EOFException {
        need(1);
        return buffer[position++];
    }

    public synchronized int readUInt1() throws EOFException {
        need(1);
        return buffer[position++] & 0xff;
    }

    public synchronized int readInt2() throws EOFException {
        int result = readUInt2();
        if ((result & 0x8000) != 0) {
            // Sign-extends from bit 15: 0xFFFE becomes -2.
            result |= 0xFFFF_0000;
        }
        return result;
    }

    public synchronized int readUInt2() throws EOFException {
        need(2);
        int result = (buffer[position] & 0xff) | (buffer[position + 1] & 0xff) << 8;
        position += 2;
        return result;
    }

    public synchronized int readInt3() throws EOFException {
        int result = readUInt3();
        if ((result & 0x80_0000) != 0) {
            // Sign-extends from bit 23: 0xFFFFFF becomes -1.
            result |= 0xFF00_0000;
        }
        return result;
    }

    public synchronized int readUInt3() throws EOFException {
        need(3);
        int result = (buffer[position] & 0xff) | (buffer[position + 1] & 0xff) << 8
                | (buffer[position + 2] & 0xff) << 16;
        position += 3;
        return result;
    }

    public synchronized int readInt4() throws EOFException {
        need(4);
        int result = (buffer[position] & 0xff) | (buffer[position + 1] & 0xff) << 8
                | (buffer[position + 2] & 0xff) << 16 | buffer[position + 3] << 24;
        position += 4;
        return result;
    }

    public synchronized void readBytes(byte[] data, int offset, int length) throws EOFException {
        need(length);
        System.arraycopy(buffer, position, data, offset, length);
        position += length;
    }

    public synchronized void skipBytes(int length) throws EOFException {
        need(length);
        position += length;
    }

    public synchronized String readString(int encoding, int bytes) throws EOFException {
        need(bytes);
        String result;
        // encoding 1 is little-endian UTF-16; an odd trailing byte is dropped.
        if (encoding == 1) {
            // With 5 bytes, 2 chars are decoded, but position still advances by all 5.
            int charsLength = bytes >> 1;
            char[] chars = new char[charsLength];
            for (int i = 0, j = position; i < charsLength; i++, j += 2) {
                chars[i] = (char) ((buffer[j] & 0xff) | (buffer[j + 1] & 0xff) << 8);
            }
            result = new String(chars);
        } else {
            try {
                result = new String(buffer, position, bytes, Platform.getEncodingFor("ASCII"));
            } catch (UnsupportedEncodingException ex) {
                // Falls back to the platform's default charset when the ASCII name is unsupported.
                result = new String(buffer, position, bytes);
            }
        }
        position += bytes;
        return result;
    }

    public synchronized int available() {
        return limit - position;
    }
}
