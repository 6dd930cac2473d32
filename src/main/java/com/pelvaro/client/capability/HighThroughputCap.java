package com.pelvaro.client.capability;

/**
 * Capability to register support for high through put
 * 
 */
public class HighThroughputCap extends Capability
{
    private final static int HIGH_THROUGHPUT_VERSION = 0x0;

    /**
     * Bits of supportMask.
     */
    private final static int SUPPORT_HIGH_THROUGHPUT_CDM = 0x01;
    private final static int SUPPORT_HIGH_THROUGHPUT_CPM = 0x02;

    private int               supportMask;

    // Input from the server side
    private int               maxICAPacketLength;
    private int               lineLoadingPercent;

    /**
     * Creates a capability suitable for sending to host
     * 
     */
    public HighThroughputCap()
    {
        gID = Capability.CAPABILITY_HIGH_THROUGHPUT;
        supportMask = (SUPPORT_HIGH_THROUGHPUT_CDM|SUPPORT_HIGH_THROUGHPUT_CPM);
        // Packet length defaults to 1460 and line loading to 0 until the server's values arrive.
        maxICAPacketLength = 1460;
        lineLoadingPercent = 0;
    }

    /**
     * Constructor for extracting server capability information
     * 
     * @param packet
     *            Info that describes capability
     * @param pOffset
     *            Offset to start reading
     */
    public HighThroughputCap(byte packet[], int pOffset)
    {
        gID = Capability.CAPABILITY_HIGH_THROUGHPUT;
        // The mask is 32 bits at offset 4. Packet length and line loading follow as 16-bit values.
        supportMask = readUInt4(packet, pOffset + 4);
        maxICAPacketLength = readUInt2(packet, pOffset + 8);
        lineLoadingPercent = readUInt2(packet, pOffset + 10);
    }

    /**
     * Creates the capability for consideration
     * 
     * @param mask
     *            bit mask
     * @param mtu
     *            maximum ICA packet length
     * @param lineLoad
     *            line loading percent
     * 
     */
    public HighThroughputCap(int mask, int mtu, int lineLoad)
    {
        gID = Capability.CAPABILITY_HIGH_THROUGHPUT;
        supportMask = mask;
        maxICAPacketLength = mtu;
        lineLoadingPercent = lineLoad;
    }

    /**
     * Size of the capability for the header
     * 
     * @return 12 bytes
     */
    public int size()
    {
        return 12;
    }

    public byte[] getBytes()
    {
        byte data[] = new byte[12];

        data[0] = (byte) 0x0C; // size
        data[1] = (byte) 0x00; // more size
        data[2] = (byte) gID; // capability id
        data[3] = (byte) 0x00; // more id

        data[4] = (byte) (supportMask & 0x000000FF);
        data[5] = (byte) ((supportMask >>> 8) & 0x000000FF);
        data[6] = (byte) ((supportMask >>> 16) & 0x000000FF);
        data[7] = (byte) ((supportMask >>> 24) & 0x000000FF);

        data[8] = (byte) (maxICAPacketLength & 0x000000FF);
        data[9] = (byte) ((maxICAPacketLength >>> 8) & 0x000000FF);

        data[10] = (byte) (lineLoadingPercent & 0x000000FF);
        data[11] = (byte) ((lineLoadingPercent >>> 8) & 0x000000FF);

        return data;
    }

    public int getID()
    {
        return gID;
    }

    /**
     * Creates a capability suitable for sending to host
     * 
     * @param host
     *            Source capability
     * 
     * @return The capability
     */
    public Capability negotiate(Capability host)
    {
        HighThroughputCap resultCap = null;

        if (!(host instanceof HighThroughputCap))
            return null;

        HighThroughputCap serverCD = (HighThroughputCap) host;

        // The mask is the intersection of both sides. Packet length and line loading come from the
        // server alone: client 0x03 with server 0x01 gives 0x01 and the server's packet length.
        resultCap = new HighThroughputCap((serverCD.supportMask & supportMask),
                serverCD.maxICAPacketLength, 
                serverCD.lineLoadingPercent);

        return (resultCap);
    }

    public boolean canDoHighThroughput()
    {
        // Needs both bits and no others, so 0x01 alone or 0x07 give false.
        return supportMask == (SUPPORT_HIGH_THROUGHPUT_CDM |SUPPORT_HIGH_THROUGHPUT_CPM);
    }

    public boolean equals(Capability otherCap)
    {
        boolean result = false;

        // Only the mask is compared.
        if ((otherCap instanceof HighThroughputCap)
                && (((HighThroughputCap) otherCap).supportMask == this.supportMask))
        {
            result = true;
        }

        return result;
    }
}
