/*
 * Converts between a wire block of capabilities and a list of Capability objects, and builds the
 * list of replies sent back during negotiation. The block starts with a 4-byte header: byte 0 is a
 * namespace, byte 1 the entry count, and bytes 2-3 the offset of the first entry from the block
 * start. Each entry begins with a 2-byte length and a 2-byte ID. readWDCapabilityList fills
 * capList, negotiateWithClient pairs it with another list by ID, and getWDBytes writes it back out
 * in the same header layout.
 */
package com.pelvaro.client.capability;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a capability list. The capability list is part of the permanent protocol header, but is encapsulated
 * separately so there can be capability negotiation with server and client.
 * 
 */

public class CapabilityList
{

    /**
     * Stays null until a block with a nonzero count is read or addCapability is called; size,
     * getCapability and getWDBytes treat null as an empty list.
     */
    protected Vector capList = null;

    public void readWDCapabilityList(byte packet[], int pOffset)
    {
        byte nameSpace = (packet[pOffset + 0]);

        // A nonzero namespace is not rejected; parsing carries on with the same layout.
        if (nameSpace != 0)
        {
            // try to go ahead nonetheless
        }

        int numCaps = (packet[pOffset + 1]);

        // A count of zero returns here and leaves any existing capList untouched.
        if (numCaps == 0)
            return;

        // The first entry's position is relative to pOffset; getWDBytes writes 4 here, so entries
        // follow the header directly.
        int index = pOffset + Capability.readUInt2(packet, pOffset + 2);

        capList = new Vector(numCaps);
        for (int k = 0; k < numCaps; k++)
        {
            Capability c = null;
            // Each entry's own length moves the cursor to the next entry, so IDs with no case
            // below leave c null and are skipped rather than parsed. For example, an entry at
            // index 4 with length 8 puts the next entry at 12.
            int bytecount = Capability.readUInt2(packet, index);
            int id = Capability.readUInt2(packet, index + 2);
            switch (id)
            {
                case Capability.CAPABILITY_MTU:
                    c = new MTUCap(packet, index);
                    break;
                case Capability.CAPABILITY_REDUCERS_SUPPORTED:
                    c = new ReducerCap(packet, index);
                    break;
                case Capability.CAPABILITY_SEAMLESS:
                    c = new SeamlessCap(packet, index);
                    break;
                case Capability.CAPABILITY_INTELLIMOUSE:
                    c = new IntelliMouseCap(packet, index);
                    break;
                case Capability.CAPABILITY_CHANNEL_MONITORING:
                    c = new ChannelMonitorCap(packet, index);
                    break;
                case Capability.CAPABILITY_HIGH_THROUGHPUT:
                    c = new HighThroughputCap(packet, index);
                    break;
                case Capability.CAPABILITY_SSL_PACKET_OVERHEAD:
                    c = new SSLOverheadCap(packet, index);
                    break;
                case Capability.CAPABILITY_WD_CREDENTIALS_PASSING:
                    c = new CredentialsCap(packet, index);
                    break;
                case Capability.CAPABILITY_EUKS:
                    c = new EUKSCap(packet, index);
                    break;
                case Capability.CAPABILITY_DRIVE_MAPPING_ACCELERATION:
                    c = new CDMAcceleratorCap(packet, index);
                    break;
                case Capability.CAPABILITY_LONG_UNICODE_USERNAME_SUPPORT:
                    c = new LongNameCap(packet, index);
                    break;
                case Capability.CAPABILITY_COOKIE:
                    c = new CookieCap(packet, index);
                    break;

                case Capability.CAPABILITY_SERVER_VERSION:
                    c = new ServerVersionCap(packet, index);
                    break;
                case Capability.CAPABILITY_TW2_DISK_CACHE:
                    c = new TW2DiskCacheFixedCap(packet, index);
                    break;
            }

            if (c != null)
                capList.addElement(c);

            index = index + bytecount;
        }
        capList.trimToSize();

    }

    /**
     * Does not check for an existing capability with the same ID; duplicates are removed only
     * during negotiation.
     */
    public void addCapability(Capability c)
    {
        if (capList == null)
            capList = new Vector();

        capList.addElement(c);
    }

    /**
     * Returns the first element whose ID matches, or null when none does.
     */
    public Capability getCapability(int signature)
    {
        if (capList != null)
        {
            for (int i = 0; i < capList.size(); i++)
            {
                Capability c = (Capability) capList.elementAt(i);

                if (c != null && c.getID() == signature)
                    return c;

            }
        }

        return null;
    }

    public String toString()
    {
        String s = super.toString();

        return s;
    }

    public CapabilityList negotiateWithClient(CapabilityList clientCaps)
    {

        CapabilityList result = null;

        // A null result means this side has nothing to offer; otherwise the returned list may
        // still be empty when no IDs match.
        if (capList == null) // no caps to support
            return null;

        result = new CapabilityList();

        createNegotiatedList(result, clientCaps);

        return result;
    }

    protected void createNegotiatedList(CapabilityList result, CapabilityList clientCaps)
    {
        if (capList != null)
        {
            for (int serverIndex = 0; serverIndex < capList.size(); serverIndex++)
            {
                Capability serverCap = (Capability) capList.elementAt(serverIndex);

                // clientCaps must not be null; for each capability here, the other list's first
                // entry with the same ID builds the reply from this side's values, and a null
                // reply is dropped.
                Capability clientCap = clientCaps.getCapability(serverCap.getID());
                if (clientCap != null)
                {
                    Capability newcap = clientCap.negotiate(serverCap);
                    if (newcap != null)
                        result.addCapability(newcap);

                }
            }

            result.removeDuplicates();
        }

    }

    public byte[] getWDBytes()
    {
        byte result[];

        if (capList != null)
        {
            // create a list of all the bytes of each capability
            Vector tmplist = new Vector();
            // Sums the serialized lengths first so the output array can be allocated once.
            int size = 0;
            for (int k = 0; k < capList.size(); k++)
            {
                Capability cap = (Capability) capList.elementAt(k);
                byte tmp[] = cap.getBytes();
                tmplist.addElement(tmp);
                size = size + tmp.length;
            }

            // tmplist contains an arraylist of all the capability bytes
            // size contains all the sum of all the bytes

            // create a byte array for it
            result = new byte[4 + size];

            // get the namespace/encoding byte
            result[0] = 0;
            // The count is a single byte, so only the low 8 bits of the list size are written.
            // With entries of 4 and 8 bytes, the result is 16 bytes with header 0, 2, 4, 0, and
            // the entries start at offsets 4 and 8.
            result[1] = (byte) capList.size();
            result[2] = 0x04;
            result[3] = 0; // align

            int cursor = 4;
            Enumeration e = tmplist.elements();
            while (e.hasMoreElements())
            {
                byte[] b = (byte[]) e.nextElement();
                int bsize = b.length;
                System.arraycopy(b, 0, result, cursor, bsize);
                cursor += bsize;
            }

        }
        else
        {
            // An empty array rather than a bare header when nothing was read or added.
            result = new byte[0];
        }

        return result;
    }

    /**
     * Get the total number of Capabilities in the list.
     * 
     * @return Count
     */
    public int size()
    {
        return (capList == null ? 0 : capList.size());
    }

    protected void removeDuplicates()
    {
        if (capList != null)
        {
            for (int k = 0; k < capList.size(); k++)
            {
                Capability c = (Capability) capList.elementAt(k);

                if (c != null)
                {
                    for (int i = k + 1; i < capList.size(); i++)
                    {
                        Capability cc = (Capability) capList.elementAt(i);
                        if (cc != null && c.getID() == cc.getID())
                        {
                            // Only later entries that are equal to an earlier one are removed;
                            // entries with the same ID but different values all stay. Stepping i
                            // back re-examines the element that shifted into its place. For
                            // example, three equal entries become one after two removals at index
                            // 1.
                            if (c.equals(cc))
                                capList.removeElementAt(i--);

                            capList.trimToSize();
                        }
                    }
                }
            }
        }
    }
}
