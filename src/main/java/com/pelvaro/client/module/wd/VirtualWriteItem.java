package com.pelvaro.client.module.wd;

/**
 * A virtual write waiting to be sent to the WinstationDriver
 *
 */

public class VirtualWriteItem extends WriteItem {

     /**
      * The channel the data belongs to. Virtual writes are low priority.
      */
     private int channel;

    public VirtualWriteItem(int channel, byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
        this.highPriority = false;
        this.channel = channel;
    }

    public int getChannel() {

        return channel;
    }
}
