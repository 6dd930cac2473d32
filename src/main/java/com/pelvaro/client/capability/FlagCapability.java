/*
 * Base for capabilities that carry only a 4-byte header. Negotiation creates a fresh instance of
 * the same concrete class through its no-argument constructor, and equality needs the same class
 * and ID. A subclass must set gID in that constructor, because the new instance gets nothing else.
 */
package com.pelvaro.client.capability;

/**
 * Capabilties that contributed no data Their "body" is just a 4-byte header with no data.
 * 
 */

public abstract class FlagCapability extends Capability
{

    public FlagCapability()
    {

    }

    public int size()
    {
        return 4;
    }

    public byte[] getBytes()
    {
        byte data[] = new byte[4];
        data[0] = 4;
        // Only the low byte of gID is written; bytes 1 and 3 stay zero.
        data[2] = (byte) gID;
        return data;
    }

    public int getID()
    {
        return (gID);
    }

    public Capability negotiate(Capability inputCap)
    {
        Class thisclass = getClass();
        Capability resultCap = null;
        if (!thisclass.isInstance(inputCap))
            return null;
        try
        {
            // If instantiation fails, the exceptions are caught and null is returned, which
            // negotiation then drops.
            resultCap = (Capability) thisclass.newInstance();
        }
        catch (InstantiationException e)
        {

        }
        catch (IllegalAccessException e)
        {

        }

        return resultCap;
    }

    public boolean equals(Capability otherCap)
    {
        Class thisclass = getClass();

        return thisclass.isInstance(otherCap) && otherCap.gID == gID;
    }

}
