package com.pelvaro.client.capability;

import com.pelvaro.client.util.Marshall;

/**
 * Capability for CDM Acceleration
 * 
 */
public class CDMAcceleratorCap extends Capability
{
    /**
     * Bits are the *_V1_SUPPORTED values below. Packets give it as a 16-bit value.
     */
    private int     supportMask = 0x0000;                                 // Bitmask indicating supported functions

    private int     maxReadAheadK;                                        // For read-ahead
    private boolean enableReadAhead;                                      // For Client Capability
    private boolean enableAsyncWrites;                                    // For Client Capability
    private boolean enableDirCaching;                                     // For Client Capability

    private static final int    DEF_MAXREADAHEADK  = 168;                 // Default read ahead size X 1024 bytes

    private static final int    CAPABILITY_LENGTH  = 8;                   // Capability bytes size
    public static final int     ASYNC_WRITES_V1_SUPPORTED  = 0x0002;      // ASyncWrites
    public static final int     READ_AHEAD_V1_SUPPORTED    = 0x0001;      // Read ahead
    public static final int     DIR_CACHING_V1_SUPPORTED   = 0x0004;      // Directory Listing Caching

    private CDMAcceleratorCap()
    {

    }

    /**
     * Constructor for encapsulating client capability information
     * 
     * @param bitmask
     *            Bitmask representing supported functions at client
     * 
     * @param readAhead
     *            KBs to read ahead
     */
    public CDMAcceleratorCap(int bitmask, int readAhead)
    {
        // Same value as Capability.CAPABILITY_DRIVE_MAPPING_ACCELERATION, which is what
        // CapabilityList.getCapability looks this entry up by.
        gID = 0x3d5;
        supportMask = bitmask;
        maxReadAheadK = readAhead;
    }

    /**
     * Constructor for encapsulating the user's desired configuration of the driveaccel. Used for negotiation.
     * 
     * @param doReadAhead
     *            Read ahead enabled
     * @param doAsyncWrites
     *            Asynchronous writes enabled
     * @param doDirCaching
     *            Directory Caching enabled
     */
    public CDMAcceleratorCap(boolean doReadAhead, boolean doAsyncWrites, boolean doDirCaching)
    {
        enableReadAhead = doReadAhead;
        enableAsyncWrites = doAsyncWrites;
        enableDirCaching = doDirCaching;

        // Each enabled feature sets its own bit. Read-ahead plus directory caching gives 0x0001 |
        // 0x0004 = 0x0005.
        if (doReadAhead)
            supportMask |= READ_AHEAD_V1_SUPPORTED;

        if (doAsyncWrites)
            supportMask |= ASYNC_WRITES_V1_SUPPORTED;

        if (doDirCaching)
            supportMask |= DIR_CACHING_V1_SUPPORTED;

        gID = 0x3d5;
    }

    /**
     * Constructor for extracting server capability information
     * 
     * @param packet
     *            Info that describes capability
     * @param pOffset
     *            Offset to start reading
     */
    public CDMAcceleratorCap(byte packet[], int pOffset)
    {
        // Bytes 0-3 of the entry hold its length and ID, so the mask is the little-endian value at
        // offset 4. maxReadAheadK and the enable flags keep their defaults here.
        supportMask = readUInt2(packet, pOffset + 4);
        // the read-ahead size sent by the server is read but not kept
        readUInt2(packet, pOffset + 6);
        gID = 0x3d5;
    }

    /**
     * Returns the size in bytes of this capability
     * 
     * @return Capability size
     */
    public int size()
    {
        return CAPABILITY_LENGTH;
    }

    /**
     * Returns the Read-Ahead KB size supported by this module
     * 
     * @return Read-Ahead size
     */
    public int getMaxReadAheadK()
    {
        // Set only by the (bitmask, readAhead) constructor. It is 0 for objects built the other
        // two ways.
        return maxReadAheadK;
    }

    /**
     * Returns a serialized byte array of this object
     * 
     * @return Serialized capability
     */
    public byte[] getBytes()
    {
        // Layout is length, ID, support mask and read-ahead size in KB, two bytes each.
        byte result[] = new byte[8];
        Marshall.writeInt2(result, 0, CAPABILITY_LENGTH);
        Marshall.writeInt2(result, 2, gID);
        Marshall.writeInt2(result, 4, supportMask);
        // The read-ahead field always carries DEF_MAXREADAHEADK (168), whatever maxReadAheadK
        // holds.
        Marshall.writeInt2(result, 6, DEF_MAXREADAHEADK);

        return result;
    }

    /**
     * Returns the ID of this capability, for client reference
     * 
     * @return The ID
     */
    public int getID()
    {
        return gID;
    }

    /**
     * Create a negotiated capability
     * 
     * @param host
     *            The capability sent FROM the host
     * 
     * @return the new capability to be sent BACK to the host
     */
    public Capability negotiate(Capability host)
    {
        // A null or different capability type yields null, and CapabilityList then leaves it out
        // of the negotiated list.
        if (!(host instanceof CDMAcceleratorCap))
            return null;

        CDMAcceleratorCap serverCD = (CDMAcceleratorCap) host;

        // Only features both sides support survive. Client 0x0007 with server 0x0003 gives 0x0003,
        // so directory caching is off. The read-ahead size is reset to the default.
        return new CDMAcceleratorCap((serverCD.supportMask & supportMask), DEF_MAXREADAHEADK);
    }

    /**
     * Compare this capability to another
     * 
     * @param otherCap
     *            The other capability
     * 
     * @return True if equal
     */
    public boolean equals(Capability otherCap)
    {
        // Only the support mask is compared. Read-ahead size and the enable flags play no part.
        boolean result = false;

        if (otherCap instanceof CDMAcceleratorCap)
        {
            CDMAcceleratorCap otherCD = (CDMAcceleratorCap) otherCap;

            if (otherCD.supportMask == this.supportMask)
                result = true;

        }

        return result;

    }
}
