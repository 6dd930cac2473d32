/*
 * Wraps a four-byte acknowledgement for one virtual channel as a low-priority write item, window
 * size low byte first.
 */
package com.pelvaro.client.module.wd;

/**
 * A ICAP packet for acknowledgement
 *
 */

public class VirtualAckItem extends WriteItem {

    public VirtualAckItem(int channel, int win_size) {
        super(new byte[]{50, (byte)channel, (byte)win_size, (byte)(win_size >> 8)}, 0, 4);
        this.highPriority = false;
    }

}
