package com.pelvaro.client.capability;

/**
 * Represents a Capability
 * 
 */

public abstract class Capability
{
    /**
     * Capability ID. Each subclass constructor sets it to one of the CAPABILITY_* values below.
     */
    protected int               gID;

    /**
     * Used for extracting Capability Data from packet header
     * 
     * @param packet
     *            Byte array to extract from
     * @param pOffset
     *            Offset to start reading from
     * @return The 32-bit Capability Data
     */
    public static final int readUInt4(byte packet[], int pOffset)
    {
        // Little-endian, byte 0 least significant. The result is a signed int, so a top byte of
        // 0x80 or more gives a negative value: FF FF FF FF reads as -1. pOffset + 3 must lie
        // inside the array.
        return (packet[pOffset] & 0x00FF) | (packet[pOffset + 1] & 0x00FF) << 8
        | (packet[pOffset + 2] & 0x00FF) << 16 | (packet[pOffset + 3] & 0x00FF) << 24;
    }

    /**
     * Used for extracting Capability Data from packet header
     * 
     * @param packet
     *            Byte array to extract from
     * @param pOffset
     *            Offset to start reading from
     * @return The 16-bit Capability Data
     */
    public static final int readUInt2(byte packet[], int pOffset)
    {
        // Little-endian and always 0 to 65535. Bytes D5 03 read as 0x03D5.
        return (packet[pOffset] & 0x00FF) | (packet[pOffset + 1] & 0x00FF) << 8;
    }

    // ------- Capability IDs --------
    public static final int CAPABILITY_MTU            = 0x0001;
    public static final int CAPABILITY_REDUCERS_SUPPORTED = 0x0002;
    public static final int CAPABILITY_SEAMLESS       = 0x0003;
    public static final int CAPABILITY_INTELLIMOUSE   = 0x0004;
    public static final int CAPABILITY_CHANNEL_MONITORING = 0x0006;
    public static final int CAPABILITY_LONG_UNICODE_USERNAME_SUPPORT = 0x0009;
    public static final int CAPABILITY_COOKIE         = 0x000a;
    public static final int CAPABILITY_TIME_ZONE      = 0x0008;
    public static final int CAPABILITY_TW2_DISK_CACHE = 0x000c;
    public static final int CAPABILITY_SERVER_VERSION = 0x000d;
    public static final int CAPABILITY_HIGH_THROUGHPUT = 0x0010;
    public static final int CAPABILITY_SSL_PACKET_OVERHEAD = 0x0011;
    public static final int CAPABILITY_WD_CREDENTIALS_PASSING = 0x0012;
    public static final int CAPABILITY_MAX_VIDEO      = 0x0013;
    public static final int CAPABILITY_EUKS           = 0x0014;
    public static final int CAPABILITY_TS_LICENSING_INFO = 0x0016;
    /**
     * This ID needs two bytes, so single-byte ID writers such as FlagCapability.getBytes cannot
     * carry it.
     */
    public static final int CAPABILITY_DRIVE_MAPPING_ACCELERATION = 0x03D5;

    /**
     * Return the size of this capability
     * 
     * @return Size of capability in bytes
     */
    public abstract int size();

    /**
     * Return an array of the bytes representing this index
     * 
     * @return Byte array of size()
     */
    public abstract byte[] getBytes();

    public abstract int getID();

    /**
     * Returns the reply for the other side's capability of the same kind, or null when the types
     * differ.
     */
    public abstract Capability negotiate(Capability inputCap);

    /**
     * Each subclass decides which fields count, and several compare only part of their state.
     */
    public abstract boolean equals(Capability c);

    /**
     * Final, so Vector lookups such as removeElement always go through the typed
     * equals(Capability).
     */
    public final boolean equals(Object o)
    {
        if (o instanceof Capability)
        {
            return equals((Capability) o);
        }
        return false;
    }
}
