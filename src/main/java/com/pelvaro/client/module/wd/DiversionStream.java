/*
 * Holds back bytes from one ReadStream until an end-marker byte sequence appears, then replays
 * them. While diverting, accept reads only bytes the input reports as available into a queue of
 * 512-byte buffers and scans them for the marker. Once the marker is found it is removed from the
 * queue and restoring starts. In restoring mode each read method takes bytes from the queue first
 * and falls back to the input once the queue is empty, and reduceQueued clears restoring when
 * queued reaches zero. Index 0 of buffers holds the read head at firstIndex, and the last queued
 * byte sits at lastBuffer/lastIndex.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.ReadStream;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class DiversionStream implements ReadStream{
    private static final int BUFFER_SIZE = 512;
    
    /**
     * Pool of 512-byte arrays; consumed head arrays are rotated to the end for reuse rather than
     * discarded.
     */
    private Vector buffers = new Vector();
    /**
     * The write target while diverting, and the read head buffers[0] while restoring.
     */
    private byte [] currentBuffer;
    private int lastBuffer;
    private int firstIndex;
    private int lastIndex;
    /**
     * Bytes held between the read head and the last written byte; the replay ends when this
     * reaches zero.
     */
    private int queued = 0;
    private byte [] marker;
    private int markerSize;
    private ReadStream input;
    
    private boolean diverting = false;
    private boolean restoring = false;
    
    public DiversionStream()
    {
        buffers.addElement(new byte[BUFFER_SIZE]);
    }
    
    public void initialize(ReadStream diverted, byte [] endMarker, File temporaryStore) throws IOException
    {
        marker = endMarker;
        markerSize = marker.length;
        // While already diverting, the call only replaces the marker, and the input and positions
        // stay as they are.
        if (!diverting)
        {
            // With nothing queued, the positions restart at buffers[0], and lastIndex -1 makes the
            // first acceptByte write index 0; otherwise new bytes are appended after those still
            // queued.
            if (queued <= 0)
            {
                lastBuffer = 0;
                firstIndex = 0;
                lastIndex = -1;
            }
            currentBuffer = (byte [])buffers.elementAt(lastBuffer);
            diverting = true;
            restoring = false;
            input = diverted;
        }
    }

    /**
     * Accept next byte from the input into the internal buffers
     */
    private byte acceptByte() throws IOException
    {
        lastIndex++;    
        // Crossing the end of an array moves to the next pooled array or grows the pool.
        if (lastIndex == BUFFER_SIZE)
        {
            // Buffer is full, so move to next 
            lastBuffer++;
            if (lastBuffer < buffers.size())
            {
                // Recycle an existing buffer
                currentBuffer = (byte [])buffers.elementAt(lastBuffer);
            }
            else
            {
                // Allocate a new buffer as not yet allocated
                currentBuffer = new byte[BUFFER_SIZE];
                buffers.addElement(currentBuffer);
            }
            lastIndex = 0;
        }
        queued++;
        return currentBuffer[lastIndex] = input.readByte();
    }
    
    public boolean accept() throws IOException
    {
        int incomming = input.available();
        // Each pass reads at most markerSize bytes, so accept never reads more than
        // input.available() reported and returns true to be called again when more data arrives.
        while (diverting && incomming >= markerSize)
        {
            int m = 0;
            boolean more = (m < markerSize);
            while (more)
            {
                byte b = acceptByte();
                incomming--;
                // Matching restarts at marker[0] with the following byte after any mismatch.
                more = (b == marker[m]) && (++m < markerSize);
            }
            
            if (m == markerSize)
            {
                // Found marker - back up to ignore it, and 
                // move read of next byte to first byte in buffer
                reduceQueued(m);
                
                // Step the last index back over the marker bytes
                lastIndex -= m;
                // Marker bytes may straddle arrays, e.g. lastIndex 1 with a 4-byte marker gives
                // -3, which becomes 509 in the previous array.
                while (lastIndex < 0)
                {
                    lastIndex += BUFFER_SIZE;
                    lastBuffer--;
                }
                
                // Now resume from the first buffer
                currentBuffer = (byte [])buffers.elementAt(0);
                diverting = false;
                // restoring stays false when the marker was the only thing queued.
                restoring = queued > 0;
            }
        }
        return diverting;
    }

    private void reduceQueued(int by)
    {
        queued -= by;
        if (queued == 0)
        {
            // Turn off restoring once we caught up with the real input
            restoring = false;
        }
        if (queued < 0)
        {
            System.out.println("queued = "+queued);
            Thread.dumpStack();
        }

    }
    
    public boolean restoring()
    {
        return restoring;
    }

    /**
     * Moves the exhausted head array to the end of the pool, so every index shifts down by one and
     * lastBuffer follows the shift.
     */
    private void useUpBuffer() throws IOException
    {
        // Just used up a buffer
        buffers.removeElementAt(0);
        buffers.addElement(currentBuffer);
        lastBuffer--;
        currentBuffer = (byte [])buffers.elementAt(0);
    }
    
    public int available()
    {
        // Includes queued bytes even while diverting, not only during replay.
        return queued + input.available(); 
    }
    
    public void close()
    {
        int size = buffers.size();
        // Keeps only the indices below size/2, but at least one buffer, e.g. 5 buffers leave 2.
        int half = Math.max(size / 2, 1);
        for (int i = size-1; i >= half; i--)
        {
            buffers.removeElementAt(i);
        }
    }
    
    /**
     * Produce next byte from currentBuffer
     */
    private byte produceByte() throws IOException
    {
        // The caller must ensure queued > 0; the head array rotates as soon as its last byte is
        // taken.
        byte b = currentBuffer[firstIndex++];
        reduceQueued(1);
        if (firstIndex == BUFFER_SIZE)
        {
            firstIndex = 0;
            useUpBuffer();
        }
        return b;
    }

    /**
     * Produce next byte from currentBuffer as an integer
     */
    private int produceUInt1() throws IOException
    {
        byte b = currentBuffer[firstIndex++];
        reduceQueued(1);
        if (firstIndex == BUFFER_SIZE)
        {
            firstIndex = 0;
            useUpBuffer();
        }
        return b & 0xFF;
    }

    
    public synchronized void skipBytes(int len) throws IOException
    {
        // When the skip covers the whole queue, queued drops to zero, which ends restoring, and
        // the remainder is skipped on the input.
        if (queued <= len)
        {
            input.skipBytes(len - queued);
            reduceQueued(queued);
        }
        else
        {
            // Skip amount queued, but avoid getting into trouble with restoring flag
            reduceQueued(len);
            firstIndex += len;
            // Each full 512 bytes crossed rotates one array off the head.
            while (firstIndex >= BUFFER_SIZE)
            {
                useUpBuffer();
                firstIndex -= BUFFER_SIZE;
            }
        }
    }

    public synchronized void readBytes(byte [] buffer, int off, int len) throws IOException
    {
        // Read as much as possible from buffer, then continue with input if any left
        int copiable = Math.min(BUFFER_SIZE - firstIndex, queued);
        // Each pass copies the rest of the head array, or only the remaining queue if that is
        // shorter. E.g. firstIndex 500, queued 20, len 30: the loop copies 12 and then 8 bytes,
        // the second copy ends restoring, and the last 10 bytes come from the input.
        while ((len >= copiable) && restoring)
        {
            System.arraycopy(currentBuffer, firstIndex, buffer, off, copiable);
            reduceQueued(copiable);
            useUpBuffer();
            firstIndex = 0;
            off += copiable;
            len -= copiable;
            copiable = Math.min(BUFFER_SIZE, queued);
        }
        if (len > 0)
        {
            // Only read further when bytes remain
            if (restoring)
            {
                // This fits within the head array because the loop exited with len < copiable.
                System.arraycopy(currentBuffer, firstIndex, buffer, off, len);
                firstIndex += len;
                reduceQueued(len);
            }
            else
            {
                input.readBytes(buffer, off, len);
            }
        }
    }
    public synchronized byte readByte() throws IOException
    {
        return restoring ? produceByte() : input.readByte();
    }
    
    public synchronized int readUInt1() throws IOException
    {
        return restoring ? produceUInt1() : input.readUInt1();
    }
    
    public synchronized int readInt2() throws IOException
    { 
        // Little-endian, low byte first; each byte checks restoring again, so one value can
        // straddle the end of the queue and live input.
        int v = restoring ? produceUInt1() : input.readUInt1();
        // The high byte comes from readByte, so the sign is extended, e.g. bytes 0xFE 0xFF give
        // -2.
        return (restoring ? produceByte() : input.readByte()) << 8 | v;
    }
    
    public synchronized int readUInt2() throws IOException
    {
        int v = restoring ? produceUInt1() : input.readUInt1();
        // Both bytes are masked, so the result runs from 0 to 65535.
        return (restoring ? produceUInt1() : input.readUInt1()) << 8 | v; 
    }

    public synchronized int readInt3() throws IOException
    {
        int v = restoring ? produceUInt1() : input.readUInt1();
        v |= (restoring ? produceUInt1() : input.readUInt1()) << 8;
        return (restoring ? produceByte() : input.readByte()) << 16 | v;
    }
    
    public synchronized int readUInt3() throws IOException
    {
        int v = restoring ? produceUInt1() : input.readUInt1();
        v |= (restoring ? produceUInt1() : input.readUInt1()) << 8;
        return (restoring ? produceUInt1() : input.readUInt1()) << 16 | v;
    }
    
    public synchronized int readInt4() throws IOException
    {
        int v = restoring ? produceUInt1() : input.readUInt1();
        v |= (restoring ? produceUInt1() : input.readUInt1()) << 8;
        v |= (restoring ? produceUInt1() : input.readUInt1()) << 16;
        // Only the top byte is signed, so bytes 0xFF 0xFF 0xFF 0xFF give -1.
        return (restoring ? produceByte() : input.readByte()) << 24 | v;
    }

    public synchronized String readString(int encoding, int size) throws IOException
    {
        throw new RuntimeException("Not implemented");
    }
}
