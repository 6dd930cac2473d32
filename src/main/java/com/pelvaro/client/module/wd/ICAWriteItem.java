package com.pelvaro.client.module.wd;

/**
 * An ICA packet waiting to be sent to the WinstationDriver
 */
public class ICAWriteItem extends WriteItem {

    public ICAWriteItem(byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
        // Marked high priority, unlike virtual writes and acks.
        this.highPriority = true;
    }

}
