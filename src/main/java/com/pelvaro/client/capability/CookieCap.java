package com.pelvaro.client.capability;

/**
 * Capability describing the maximum cookie size
 * 
 */

public class CookieCap extends Capability
{
    private int               maxSize;

    private static final int    SIZE  = 8;

    /**
     * Extracts the capability buffer size data from capability packet.
     * 
     * @param packet
     *            Bytes representing the capability
     * @param pOffset
     *            Offset to start reading from
     */
    public CookieCap(byte packet[], int pOffset)
    {
        gID = Capability.CAPABILITY_COOKIE;
        // Byte 4 acts as a marker. maxSize is read only when it is 1, otherwise it is 0.
        if ((packet[pOffset + 4] & 0x00FF) == 1)
        {
            maxSize = readUInt2(packet, pOffset + 6);
        }
        else
        {
            maxSize = 0;
        }
    }

    /**
     * Creates a capability suitable for sending to server
     */
    public CookieCap()
    {
        gID = Capability.CAPABILITY_COOKIE;
        // Written as FF FF on the wire.
        maxSize=0xFFFF; // Max unsigned short
    }

    /**
     * Creates a capability suitable for sending to client
     * 
     * @param otherCD
     *            Source capability
     */
    private CookieCap(CookieCap otherCD)
    {
        gID = Capability.CAPABILITY_COOKIE;
        maxSize = otherCD.maxSize;
    }

    /**
     * Returns the size of this capability
     * 
     * @return Size of capability in bytes
     */
    public int size()
    {
        return SIZE;
    }

    /**
     * Return an array of the bytes representing this index
     * 
     * @return Byte array of size()
     */
    public byte[] getBytes()
    {
        byte data[] = new byte[SIZE];
        data[0] = 0x08;
        data[2] = (byte) (gID);
        // Marker 1 matches the packet constructor, so a serialized cap reads back with its
        // maxSize.
        data[4] = (byte) 0x01;
        // Low byte first. Anything above 0xFFFF loses its high bits.
        data[6] = (byte) (maxSize);
        data[7] = (byte) (maxSize >> 8);
        return data;
    }

    public int getID()
    {
        return gID;
    }

    /**
     * Checks capability data from client
     * 
     * @param inputCap
     *            Capability sent from client
     * @return A negotiated capability to send to client
     */
    public Capability negotiate(Capability inputCap)
    {
        CookieCap resultCap = null;
        if (!(inputCap instanceof CookieCap))
            return null;
        // The reply copies the other side's maxSize unchanged and does not combine it with this
        // one.
        resultCap = new CookieCap((CookieCap) inputCap);
        return resultCap;
    }

    public boolean equals(Capability otherCap)
    {
        boolean result = false;
        if (otherCap instanceof CookieCap)
        {
            CookieCap otherCD = (CookieCap) otherCap;
            if (otherCD.maxSize == maxSize)
                result = true;
        }
        return result;
    }

    public int getMaxSize()
    {
        return maxSize;
    }
}
