package com.pelvaro.client.capability;

/**
 * Capability for channel monitoring
 * 
 */

public class ChannelMonitorCap extends Capability
{
    private final static int VERSION = 0x1;
    private final static int SIZE = 16;

    /**
     * Bits in flags. The (delay, threshL, threshU) constructor always sets both.
     */
    private static final int STATUS_ENABLED = 0x2;
    private static final int MOUSE_FEEDBACK_ENABLED = 0x4;

    public int version;
    public int repeatDelay;
    public int flags;
    public int mouseThresholdLower;
    public int mouseThresholdUpper;

    private ChannelMonitorCap() // must set all fields
    {
        gID = Capability.CAPABILITY_CHANNEL_MONITORING;
    }

    /**
     * Extracts the capability data from the capability packet
     * 
     * @param packet
     *            Bytes representing the capability
     * @param pOffset
     *            Offset to start reading from
     */
    public ChannelMonitorCap(byte packet[], int pOffset)
    {
        gID = Capability.CAPABILITY_CHANNEL_MONITORING;

        // Offsets count from the start of the entry. Bytes 0-3 hold its length and ID.
        version = readUInt2(packet, pOffset + 4);

        repeatDelay = readUInt2(packet, pOffset + 6);

        flags = readUInt4(packet, pOffset + 8);

        // The thresholds follow the 4-byte flags, as getBytes writes them.
        mouseThresholdLower = readUInt2(packet, pOffset + 12);

        mouseThresholdUpper = readUInt2(packet, pOffset + 14);

    }

    /**
     * Creates the capability data for channel monitoring
     * 
     * @param delay
     *            Repeat delay
     * @param threshL
     *            Lower mouse threshold
     * @param threshU
     *            Upper mouse threshold
     */
    public ChannelMonitorCap(int delay, int threshL, int threshU)
    {
        gID = Capability.CAPABILITY_CHANNEL_MONITORING;
        version = VERSION;
        repeatDelay = delay;

        // Both bits are always set, so a cap built here reports status and mouse feedback as
        // enabled.
        flags = STATUS_ENABLED | MOUSE_FEEDBACK_ENABLED;

        mouseThresholdLower = threshL;
        mouseThresholdUpper = threshU;
    }

    public boolean isEnabled()
    {
        return ((flags & STATUS_ENABLED) != 0);
    }

    public boolean isMouseEnabled()
    {
        return ((flags & MOUSE_FEEDBACK_ENABLED) != 0);
    }

    public int size()
    {
        return SIZE;
    }

    public byte[] getBytes()
    {
        byte result[] = new byte[SIZE];

        // Only the low byte of the size and of the ID is written. Both fit in one byte (16 and 6).
        result[0] = (byte) SIZE;

        result[2] = (byte) gID;
        result[4] = (byte) version;
        // 16-bit fields go low byte first, matching readUInt2. A delay of 500 (0x01F4) is written
        // as F4 01.
        result[6] = (byte) (repeatDelay & 0x00ff);
        result[7] = (byte) ((repeatDelay >>> 8) & 0x00ff);
        result[8] = (byte) (flags & 0x00ff);
        result[9] = (byte) ((flags >>> 8) & 0x00ff);
        result[10] = (byte) ((flags >>> 16) & 0x00ff);
        result[11] = (byte) ((flags >>> 24) & 0x00ff);
        result[12] = (byte) (mouseThresholdLower & 0x00ff);
        result[13] = (byte) ((mouseThresholdLower >>> 8) & 0x00ff);
        result[14] = (byte) (mouseThresholdUpper & 0x00ff);
        result[15] = (byte) ((mouseThresholdUpper >>> 8) & 0x00ff);

        return result;
    }

    public int getID()
    {
        return gID;
    }

    /**
     * Checks capability data from the server and creates a suitable reply capability
     * 
     * @param host
     *            Capability sent from the server
     * @return A negotiated capability to send to the server
     */
    public Capability negotiate(Capability host)
    {
        if (!(host instanceof ChannelMonitorCap))
            return null;

        // None of the server's values are used. The reply repeats this object's delay and
        // thresholds with both flags on.
        return new ChannelMonitorCap(repeatDelay, mouseThresholdLower, mouseThresholdUpper);
    }

    public boolean equals(Capability otherCap)
    {
        boolean result = false;

        if (otherCap instanceof ChannelMonitorCap)
        {
            ChannelMonitorCap otherCD = (ChannelMonitorCap) otherCap;
            // All five fields must match.
            if (otherCD.version == version && otherCD.repeatDelay == repeatDelay && otherCD.flags == flags
                    && otherCD.mouseThresholdLower == mouseThresholdLower
                    && otherCD.mouseThresholdUpper == mouseThresholdUpper)
                result = true;

        }

        return result;

    }
}
