package com.pelvaro.client.module.wd;

/**
 * Items placed on the VC packet queue for writing to the network.
 */
public abstract class WriteItem extends VirtualQueueItem {

    // Actions for V3 compression
    public final static int ACTION_COPY = 0;
    public final static int ACTION_COMPRESS = 1;
    public final static int ACTION_CHECK = -1;

    // Buffer beeing passed
    protected byte[] buffer;
    // Offset of next data in buffer
    protected int offset;
    // Length of data to be passed
    protected int length;

    // Has the item been partially written?
    protected boolean partial;

    // Offset where we started writing bytes from this item.
    protected int initialOffset;

    // Action that virtual channel writer must take for V3 compression
    protected int v3Action;

    /**
     * Constructor
     * 
     * @param buffer
     *            Buffer containing data.
     * @param offset
     *            Offset of the first byte of data.
     * @param length
     *            Length of data.
     */
    public WriteItem(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        this.v3Action = ACTION_CHECK; // no action by default
    }

    /**
     * Advances past data that has been written and marks the item as partially written.
     */
    public void decrementLength(int dataWritten) {
        // offset and length move together, so offset + length stays the end of the data. For
        // example, offset 10 and length 100, after 40 bytes are written, become offset 50 and
        // length 60.
        offset += dataWritten;
        length -= dataWritten;

        // Once set, partial stays true; nothing in this class clears it.
        partial = true;
    }

    public void setV3Action(int _v3Action) {
        // Only COPY or COMPRESS may be set. ACTION_CHECK is only the constructor default, so an
        // item can never be put back to it.
        if (_v3Action == ACTION_COPY || _v3Action == ACTION_COMPRESS) {
            v3Action = _v3Action;
        } else {
            throw new IllegalArgumentException("Invalid V3 action");
        }
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public boolean getPartial() {
        return partial;
    }

    public int getV3Action() {
        return v3Action;
    }
}
