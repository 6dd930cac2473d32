package com.pelvaro.client.capability;

/**
 * Capability for Enabling a Wheel Mouse for the mouse device
 * 
 */

public class IntelliMouseCap extends Capability
{

    /**
     * Derived from featuresMask by setupWheelStatus.
     */
    private boolean mouseWheel= false;

    private int             featuresMask;

    // IntelliMouse featuresMask values
    public static final int     MOUSE_WHEEL        = 0x01;

    /**
     * Creates the capability data for Mouse Wheel data
     * 
     * @param mask
     *            Supported features bitmask
     */
    public IntelliMouseCap(int mask)
    {
        gID = Capability.CAPABILITY_INTELLIMOUSE;
        featuresMask = mask;
        setupWheelStatus();
    }

    /**
     * Extracts the capability data from the capability packet
     * 
     * @param packet
     *            Bytes representing the capability
     * @param pOffset
     *            Offset to start reading from
     */
    public IntelliMouseCap(byte packet[], int pOffset)
    {
        gID = Capability.CAPABILITY_INTELLIMOUSE;
        featuresMask = readUInt2(packet, pOffset + 4);
        setupWheelStatus();
    }

    public int size()
    {
        return 6;
    }

    public byte[] getBytes()
    {
        byte data[] = new byte[6];
        data[0] = (byte) 0x06;
        data[2] = (byte) gID;
        // The mask is written as 16 bits, low byte first.
        data[4] = (byte) ((featuresMask) & 0x00FF);
        data[5] = (byte) ((featuresMask >>> 8) & 0x00FF);
        return data;
    }

    public int getID()
    {
        return gID;
    }

    public boolean canDoMouseWheel()
    {
        return  mouseWheel ;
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
        IntelliMouseCap resultCap = null;
        if (!(host instanceof IntelliMouseCap))
            return null;

        IntelliMouseCap serverCD = (IntelliMouseCap) host;

        // The wheel stays on only if both masks have bit 0x01.
        resultCap = new IntelliMouseCap(serverCD.featuresMask & featuresMask);

        return resultCap;
    }

    public boolean equals(Capability otherCap)
    {
        boolean result = false;
        if (otherCap instanceof IntelliMouseCap)
        {
            IntelliMouseCap otherCD = (IntelliMouseCap) otherCap;
            // Only the wheel flag and ID are compared. Masks that differ in other bits count as
            // equal.
            if (otherCD.mouseWheel == this.mouseWheel
                    && otherCD.gID == this.gID)
                result = true;

        }

        return result;

    }

    private void setupWheelStatus()
    {
        // Only ever sets true. Each constructor calls this once on a fresh object whose flag
        // starts false.
        if ( ( featuresMask & MOUSE_WHEEL ) == MOUSE_WHEEL )
        {
            mouseWheel = true;
        }
    }

}
