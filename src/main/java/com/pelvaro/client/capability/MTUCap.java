package com.pelvaro.client.capability;

/**
 * Flag capability with the MTU ID; its packet constructor reads no bytes.
 */
public final class MTUCap extends FlagCapability 
{

    public MTUCap()
    {
        gID = Capability.CAPABILITY_MTU;
    }
    public MTUCap(byte packet[],int pOffset)
    {
        this() ;
    }

}
