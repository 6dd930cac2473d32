package com.pelvaro.client.capability;

/**
 * Capability for long unicode user names.
 * 
 */
public class LongNameCap extends FlagCapability 
{

    /**
     * Creates the capability data for long user name support
     * 
     */
    public LongNameCap()
    {
        gID = Capability.CAPABILITY_LONG_UNICODE_USERNAME_SUPPORT;
    }

    /**
     * Extracts the capability data from the capability packet
     * 
     * @param packet
     *            Bytes representing the capability
     * @param pOffset
     *            Offset to start reading from
     */
    public LongNameCap(byte packet[], int pOffset)
    {
        // The entry has no body beyond its header, so nothing is read from the packet.
        this();
    }
}
