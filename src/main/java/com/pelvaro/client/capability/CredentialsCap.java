package com.pelvaro.client.capability;

/**
 * Capability for WD credentials passing.
 * 
 */

public class CredentialsCap extends Capability
{
    private int               version = 0x00;

    /**
     * Length 2 bytes, ID 2 bytes, version 1 byte.
     */
    private static final int    CAPABILITY_LENGTH  = 5;

    private CredentialsCap()
    {

    }

    /**
     * Constructor for encapsulating client capability information
     * 
     * @param v
     *            Credentials passing version
     */
    public CredentialsCap(int v)
    {
        version=v;
        gID = 0x0012;
    }

    /**
     * Constructor for extracting server capability information
     * 
     * @param packet
     *            Info that describes capability
     * @param pOffset
     *            Offset to start reading
     */
    public CredentialsCap(byte packet[], int pOffset)
    {
        // Read as an unsigned byte, so values 0x80 and up stay positive.
        version = packet[pOffset + 4] & 0xFF;
        gID = 0x0012;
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
        result[2]=(byte)gID;
        result[3]=0x00;
        // Only the low byte of version is sent.
        result[4]=(byte) version;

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
        CredentialsCap newhost = null;

        if (host instanceof CredentialsCap)
        {
            CredentialsCap serverCD = (CredentialsCap) host;
            // The lower version wins: server 2 against client 1 replies with 1. Any other host
            // type gives null.
            newhost=new CredentialsCap(Math.min(serverCD.version, version));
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

        if (otherCap instanceof CredentialsCap)
        {
            CredentialsCap otherCD = (CredentialsCap) otherCap;

            // Only the version is compared.
            if (otherCD.version == this.version)
                result = true;

        }

        return result;

    }
}
