package com.pelvaro.client.module.wd;

/**
 * An object in the virtual write queue
 *
 */

public abstract class VirtualQueueItem {

    /**
     * Set by each subclass: true for ICA packets, false for virtual writes and acks.
     */
    boolean highPriority;
}
