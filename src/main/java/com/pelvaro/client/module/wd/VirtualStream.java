/*
 * Buffers data for one virtual channel in a fixed-size ring so that one thread can feed incoming
 * bytes while another reads them as typed little-endian values, strings or byte runs. consumeData
 * advances head and blocks in waitForSpace when the ring is full; the read methods advance tail
 * and block in waitForData when it is short. Each side records how much it waits for in
 * spaceNeeded or dataNeeded, and the other side calls notify once that amount is reached. Outgoing
 * writes and acks bypass the ring and go straight to the WinstationDriver queue. endWriting or
 * endConsuming closes the stream and wakes every waiter.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.Platform;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.client.util.Marshall;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;

public class VirtualStream implements DataConsumer, ReadStream, WriteStream {

    /**
     * Waits are timed so the loops re-check the indexes even when no notify arrives.
     */
    private static final long TIMEOUT = 10000L;
    private final int channel;
    private final WinstationDriver wd;
    private final byte[] buffer;
    private final int size;
    /**
     * Works only because the size is a power of two: for size 16, index 17 & 15 gives 1.
     */
    private final int mask;
    /**
     * Writes, reads and skips longer than this are split into quarter-buffer pieces, because
     * waiting for more than size - 1 bytes could never be satisfied.
     */
    private final int maxChunk;
    /**
     * head is where the next incoming byte goes and tail is the next byte to read; they are
     * volatile because the reader and the writer read each other's index without holding the lock.
     */
    private volatile int head;
    private volatile int tail;

    /**
     * Integer.MAX_VALUE means nobody is waiting, so the other side skips notify.
     */
    private volatile int spaceNeeded = Integer.MAX_VALUE;
    private volatile int dataNeeded = Integer.MAX_VALUE;

    private volatile boolean isClosed = false;
    private final boolean isFramed;
    private final byte[] frameHeader = new byte[2];

    /**
     * Grown on demand and reused between readString calls.
     */
    private byte[] stringBuffer = new byte[0];
    private char[] unicodeBuffer = new char[0];

    public VirtualStream(int channelNumber, WinstationDriver winstationDriver, int bufferSize, boolean framed) {
        // For 16, 15 & 16 is 0 and the size is accepted; for 12, 11 & 12 is 8 and it is rejected.
        if (bufferSize == 0 || (bufferSize - 1 & bufferSize) != 0) {
            throw new IllegalArgumentException("maxSize " + bufferSize + " is not a power of 2");
        }
        this.channel = channelNumber;
        wd = winstationDriver;
        this.size = bufferSize;
        mask = size - 1;
        maxChunk = size / 4;
        buffer = new byte[size];
        head = tail = 0;
        this.isFramed = framed;
    }


    // ------------------------------------------------------------
    // VirtualWriteStream
    // ------------------------------------------------------------

    public final int getChannel() {
        return channel;
    }

    public void writeAck(int win_size) throws IOException {
        wd.queueVirtualAck(channel, win_size);
    }

    /**
     * Outgoing data goes to the driver queue, not to this stream's ring.
     */
    public void writeBytes(byte[] buf, int offset, int length) {
        wd.queueVirtualWrite(channel, buf, offset, length);
    }

    /**
     * Nothing is held here to flush, since writeBytes passes each write on at once.
     */
    public void flush() {
    }

    public void endWriting() {
        endWriting(null);
    }

    /**
     * Closes the stream, wakes blocked readers and writers, and reports the cause to the driver
     * only when it is a VirtualDriverException, otherwise null.
     */
    public synchronized void endWriting(Throwable cause) {
        isClosed = true;
        notifyAll();
        if (cause instanceof VirtualDriverException) {
            wd.reportVDError((VirtualDriverException) cause);
        } else {
            wd.reportVDError(null);
        }
    }

    // ------------------------------------------------------------
    // DataConsumer
    // ------------------------------------------------------------


    void writeFrameHeader(int length) throws IOException {
        // In framed mode each payload is preceded in the ring by a two-byte length written with
        // Marshall.writeInt2.
        if (isFramed) {
            Marshall.writeInt2(frameHeader, 0, length);
            consumeDataImpl(frameHeader, 0, 2);
        }
    }

    public void consumeData(byte[] data, int offset, int length) throws IOException {
        consumeDataImpl(data, offset, length);
    }

    /**
     * An EOFException from waitForSpace means the stream was closed while waiting; it is swallowed
     * and the remaining data is dropped.
     */
    private void consumeDataImpl(byte[] data, int offset, int length) throws IOException {
        if (!isClosed) {
            try {
                while (length > maxChunk) {
                    // Free space is (tail - head - 1) & mask, leaving one slot empty so a full
                    // ring differs from an empty one: size 16, head 5, tail 2 gives -4 & 15 = 12
                    // free and 3 stored.
                    if (maxChunk > (tail - head - 1 & mask)) {
                        waitForSpace(maxChunk);
                    }
                    if (isClosed) {
                        return;
                    }
                    consumeDataChunk(data, offset, maxChunk);
                    offset += maxChunk;
                    length -= maxChunk;
                }
                // After the loop at most maxChunk bytes remain, so waiting for maxChunk free bytes
                // is enough for them.
                if (length > (tail - head - 1 & mask)) {
                    waitForSpace(maxChunk);
                }
            } catch (EOFException ex) {
                // ignore - it is sometimes expected, and sometimes not; check isClosed
            }
            // Closing may have happened while waiting, so the write is skipped rather than done
            // into a dead stream.
            if (!isClosed) {
                consumeDataChunk(data, offset, length);
            }
        }
    }

    /**
     * Copies in one or two pieces around the end of the ring: size 16, head 14, length 5 copies 2
     * bytes to 14..15 and 3 to 0..2, leaving head at 3.
     */
    private void consumeDataChunk(byte[] data, int offset, int length) {
        if (size - head >= length) {
            System.arraycopy(data, offset, buffer, head, length);
            head = head + length & mask;
        } else {
            int firstLength = size - head;
            int secondLength = length - firstLength;
            System.arraycopy(data, offset, buffer, head, firstLength);
            System.arraycopy(data, offset + firstLength, buffer, 0, secondLength);
            head = secondLength;
        }
        int dataAvailable = head - tail & mask;
        // A reader is woken only once the bytes it asked for are all there.
        if (dataAvailable >= dataNeeded) {
            synchronized (this) {
                notify();     //just one - readers will pass along the wakeup call until all data is consumed
            }
        }
    }


    /**
     * An interrupt ends the wait with InterruptedIOException, which consumeDataImpl does not
     * catch.
     */
    private synchronized void waitForSpace(int spaceAvailable) throws IOException {
        spaceNeeded = spaceAvailable;
        try {
            while (spaceAvailable > (tail - head - 1 & mask)) {
                if (isClosed) {
                    throw new EOFException();
                }
                wait(TIMEOUT); // 10 second maximum wait
            }
        } catch (InterruptedException ex) {
            throw new InterruptedIOException();
        }
        spaceNeeded = Integer.MAX_VALUE;
    }

    /**
     * Closing lets waitForData and waitForSpace throw EOFException instead of waiting again.
     */
    public synchronized void endConsuming(int reason, Throwable causeOfFailure) {
        isClosed = true;
        notifyAll();
    }

    public synchronized void warn(Throwable cause) {

    }

    // ------------------------------------------------------------
    // ReadStream
    // ------------------------------------------------------------

    public byte readByte() throws EOFException {
        // Local t avoids re-reading the volatile tail; tail is always below size, so the first
        // index needs no mask.
        int t = tail;
        int dataAvailable = head - t & mask;
        if (dataAvailable < 1) {
            waitForData(1);
        }
        byte result = buffer[t++];
        tail = t & mask;
        int spaceAvailable = t - head - 1 & mask;
        if (spaceAvailable >= spaceNeeded) {
            synchronized (this) {
                notify();     //just one waiting writer
            }
        }
        return result;
    }

    public int readUInt1() throws EOFException {
        int result = readByte() & 0xff;
        return result;
    }

    public int readInt2() throws EOFException {
        int result = readUInt2();
        // Sign-extends 16 bits: 0xFFFE becomes -2.
        if ((result & 0x8000) != 0) {
        	result |= 0xFFFF_0000;
        }
        return result;
    }

    public int readUInt2() throws EOFException {
        int t = tail;
        int dataAvailable = head - t & mask;
        if (dataAvailable < 2) {
            waitForData(2);
        }
        // Only the second index can pass the end of the ring, so only it is masked.
        int result = (buffer[t++] & 0xff) | (buffer[t++ & mask] & 0xff) << 8;
        tail = t & mask;
        int spaceAvailable = t - head - 1 & mask;
        if (spaceAvailable >= spaceNeeded) {
            synchronized (this) {
                notify();     //just one waiting writer
            }
        }
        return result;
    }

    public int readInt3() throws EOFException {
        int result = readUInt3();
        // Sign-extends 24 bits: 0xFFFFFF becomes -1.
        if ((result & 0x8_00000) != 0) {
        	result |= 0xFF00_0000;
        }
        return result;
    }

    public int readUInt3() throws EOFException {
        int t = tail;
        int dataAvailable = head - t & mask;
        if (dataAvailable < 3) {
            waitForData(3);
        }
        int result = (buffer[t++] & 0xff) | (buffer[t++ & mask] & 0xff) << 8 | (buffer[t++ & mask] & 0xff) << 16;
        tail = t & mask;
        int spaceAvailable = t - head - 1 & mask;
        if (spaceAvailable >= spaceNeeded) {
            synchronized (this) {
                notify();     //just one waiting writer
            }
        }
        return result;
    }

    public int readInt4() throws EOFException {
        int t = tail;
        int dataAvailable = head - t & mask;
        if (dataAvailable < 4) {
            waitForData(4);
        }
        // The top byte needs no 0xff mask because shifting by 24 discards its sign-extended bits.
        int result = (buffer[t++] & 0xff) | (buffer[t++ & mask] & 0xff) << 8 | (buffer[t++ & mask] & 0xff) << 16 | buffer[t++ & mask] << 24;
        tail = t & mask;
        int spaceAvailable = t - head - 1 & mask;
        if (spaceAvailable >= spaceNeeded) {
            synchronized (this) {
                notify();     //just one waiting writer
            }
        }
        return result;
    }

    public void skipBytes(int length) throws EOFException {
        // Skips in quarter-buffer pieces so each wait asks for an amount the ring can hold.
        while (length > maxChunk) {
            skipChunk(maxChunk);
            length -= maxChunk;
        }
        skipChunk(length);
    }

    private void skipChunk(int length) throws EOFException {
        int dataAvailable = head - tail & mask;
        if (dataAvailable < length) {
            waitForData(length);
        }
        int t = tail;
        t = t + length & mask;
        tail = t;
        int spaceAvailable = t - head - 1 & mask;
        if (spaceAvailable >= spaceNeeded) {
            synchronized (this) {
                notify();     //just one waiting writer
            }
        }
    }

    public String readString(int encoding, int bytes) throws EOFException {
        String result;
        // The byte buffer only grows; reads use just the first bytes positions.
        if (bytes > stringBuffer.length) {
            stringBuffer = new byte[bytes];
        }
        readBytes(stringBuffer, 0, bytes);
        // encoding 1 is little-endian UTF-16
        if (encoding == 1) {
            int bytesIndex = 0;
            int charsIndex = 0;
            // With an odd byte count the last byte is read but dropped from the string.
            int charsLength = bytes >> 1;
            if (charsLength > unicodeBuffer.length) {
                unicodeBuffer = new char[charsLength];
            }
            while (charsIndex < charsLength) {
                unicodeBuffer[charsIndex++] = (char) ((stringBuffer[bytesIndex++] & 0xff) | (stringBuffer[bytesIndex++] & 0xff) << 8);
            }
            result = new String(unicodeBuffer, 0, charsLength);
        } else {
            try {
                result = new String(stringBuffer, 0, bytes, Platform.getEncodingFor("ASCII"));
            } catch (UnsupportedEncodingException ex) {
                // Falls back to the platform default charset when the ASCII name is not supported.
                result = new String(stringBuffer, 0, bytes);
            }
        }
        return result;
    }

    public void readBytes(byte[] data, int offset, int length) throws EOFException {
        while (length > maxChunk) {
            readChunkedBytes(data, offset, maxChunk);
            offset += maxChunk;
            length -= maxChunk;
        }
        readChunkedBytes(data, offset, length);
    }

    private void readChunkedBytes(byte[] data, int offset, int length) throws EOFException {
        int t = tail;
        int dataAvailable = head - t & mask;
        if (dataAvailable < length) {
            waitForData(length);
        }
        if (length <= size - t) {
            System.arraycopy(buffer, t, data, offset, length);
            t = t + length & mask;
            tail = t;
        } else {
            int firstLength = size - t;
            int secondLength = length - firstLength;
            System.arraycopy(buffer, t, data, offset, firstLength);
            System.arraycopy(buffer, 0, data, offset + firstLength, secondLength);
            t = secondLength;
            tail = secondLength;
        }
        int spaceAvailable = t - head - 1 & mask;
        if (spaceAvailable >= spaceNeeded) {
            synchronized (this) {
                notify();             //just one - writers will pass along the wakeup call until all data is read
            }
        }
    }

    /**
     * Interrupts are ignored and the loop continues; only a close with the data still short ends
     * the wait early, with EOFException.
     */
    public synchronized void waitForData(int waitFor) throws EOFException {
        dataNeeded = waitFor;
        while (waitFor > (head - tail & mask)) {
            if (isClosed) {
                throw new EOFException(); // an EOF reached in the middle of a data item is exceptional
            }
            try {
                wait(TIMEOUT); // 10 second maximum wait
            } catch (InterruptedException ex) {
                // do nothing - go back to the beginning of the loop.
            }
        }
        dataNeeded = Integer.MAX_VALUE;
    }

    /**
     * Bytes readable now, between 0 and size - 1.
     */
    public int available() {
        return head - tail & mask;
    }
}
