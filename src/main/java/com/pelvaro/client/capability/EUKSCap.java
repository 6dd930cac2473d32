package com.pelvaro.client.capability;

/**
 * Capability for EUKS
 * 
 */
public class EUKSCap extends Capability
{
    private int               version = 0x01;
    private int mode=0x0001;
    private static final int    CAPABILITY_LENGTH  = 8;

    public static final int DISABLE_EUKS = 0;
    public static final int ENABLE_EUKS = 1;

    private EUKSCap()
    {

    }

    /**
     * Constructor for encapsulating client capability information
     * 
     * @param v
     *            EUKS version
     * @param m
     *            EUKS mode
     */
    public EUKSCap(int v, int m)
    {
        version=v;
        mode=m;
        gID = 0x0014;
    }

    /**
     * Constructor for extracting server capability information
     * 
     * @param packet
     *            Info that describes capability
     * @param pOffset
     *            Offset to start reading
     */
    public EUKSCap(byte packet[], int pOffset)
    {
        // Version and mode are little-endian 16-bit values at offsets 4 and 6.
        version = readUInt2(packet,pOffset+4);
        mode =readUInt2(packet,pOffset+6);
        gID = 0x0014;
    }

    public boolean canDoEUKS()
    {
        // Any mode other than exactly 1 counts as disabled.
        return (mode == EUKSCap.ENABLE_EUKS);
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
     * Returns a serialized byte array of this object
     * 
     * @return Serialized capability
     */
    public byte[] getBytes()
    {
        byte result[] = new byte[CAPABILITY_LENGTH];
        result[0]= CAPABILITY_LENGTH;
        result[1]= 0x00;

        // All 16-bit fields go low byte first. ID 0x0014 becomes 14 00.
        result[2]=(byte)(gID&0xff);
        result[3]=(byte)((gID>>>8)&0xff);
        result[4]=(byte) (version&0xff);
        result[5]=(byte)((version>>>8)&0xff);
        result[6]=(byte) (mode&0xff);
        result[7]=(byte)((mode>>>8)&0xff);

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
        EUKSCap newhost = null;

        if (host instanceof EUKSCap)
        {
            EUKSCap serverCD = (EUKSCap) host;
            // The reply always asks for EUKS enabled, whatever mode either side sent.
            int newmode= EUKSCap.ENABLE_EUKS;

            // The lower version wins: server 3 against client 1 gives 1.
            newhost=new EUKSCap(Math.min(serverCD.version, version), newmode);

        }

        return newhost;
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
        boolean result = false;

        if (otherCap instanceof EUKSCap)
        {
            EUKSCap otherCD = (EUKSCap) otherCap;

            if (otherCD.version == this.version && otherCD.mode == this.mode)
                result = true;

        }

        return result;

    }
}
