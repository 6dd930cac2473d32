/*
 * Represents one channel of a CGPCore that belongs to a CGPService. Outgoing writes go through the
 * core, while incoming data and close messages come in from the core and are passed on to the
 * service. Closing is two-sided: the channel deregisters itself from the core only after it has
 * both sent and received a close, in either order. Partial data pieces are buffered and joined so
 * the service gets each complete message as one buffer. The public methods lock on the core
 * object.
 */
package com.pelvaro.sdk.cgp;

import java.util.Vector;

public final class CGPChannel {
    private final CGPCore            core;
    private final boolean            framed;
    private final boolean            isRealtime;
    /**
     * Identifier sent to the core in this channel's close message.
     */
    final         int                channelId;

    final         CGPService         service;

    /**
     * Payload stored for the channel open; storeOpenRequest lets it be set only once.
     */
    private byte[]                   openRequest = null;

    private boolean                  closeReceived;
    private boolean                  closeSent;
    private boolean                  destroyed;

    /**
     * Copies of the partial pieces waiting for the final piece; null when no message is being
     * reassembled.
     */
    private Vector                   partialPackets;
    private int                      partialPacketsSize;

    CGPChannel(CGPCore core, CGPService service, int channelId, boolean framed, boolean isRealtime) {
        this.core = core;
        this.service = service;
        this.channelId = channelId;
        this.framed = framed;
        this.isRealtime = isRealtime;
    }

    /**
     * Throws if a close was already sent or the channel is destroyed. If the peer has already
     * closed, this call finishes the exchange and destroys the channel.
     */
    public void close(int status) {
        synchronized (this.core) {
            if (this.closeSent || this.destroyed) {
                throw new IllegalStateException("Channel is already closed");
            }
            this.closeSent = true;
            // The second argument is the reserved value, passed as zero here.
            this.core.sendChannelClose(this.channelId, 0, status);
            if (this.closeReceived) {
                destroy();
            }
        }
    }

    /**
     * Notifies the service first. It destroys the channel only if this side has already sent its
     * close; otherwise destruction waits for close().
     */
    void closeReceived(int reserved, int status) {
        this.closeReceived = true;
        this.service.channelClosed(this);
        if (this.closeSent) {
            destroy();
        }
    }

    void dataArrived(CGPBuffer buffer, boolean partial) {
        if (this.destroyed) {
            throw new IllegalStateException("Channel has been destroyed, should not get any more data");
        } else if (partial) {
            if (!this.framed) {
            }
            // copyData both copies and consumes the piece, so the stored bytes no longer depend on
            // the caller's array.
            byte[] copyData = buffer.copyData();
            if (this.partialPackets == null) {
                this.partialPackets = new Vector();
                this.partialPacketsSize = 0;
            }
            this.partialPackets.add(copyData);
            this.partialPacketsSize += copyData.length;
        } else if (this.partialPackets == null) {
            this.service.dataArrived(this, buffer);
        } else {
            // Reassemble the stored partial packets followed by this final piece
            byte[] assembled = new byte[(this.partialPacketsSize + buffer.length)];
            int position = 0;
            for (int index = 0; index < this.partialPackets.size(); index++) {
                byte[] packet = (byte[]) this.partialPackets.get(index);
                System.arraycopy(packet, 0, assembled, position, packet.length);
                position += packet.length;
            }
            // The final piece is appended after the stored pieces. For example, pieces of 3 and 4
            // bytes plus a final 2 give a 9-byte message, with the final bytes starting at
            // position 7.
            buffer.readData(assembled, position, buffer.length);
            // Clearing the list readies the channel for the next message.
            this.partialPackets = null;
            this.service.dataArrived(this, new CGPBuffer(assembled));
        }
    }

    /**
     * After this, dataArrived throws and the core no longer holds the channel.
     */
    void destroy() {
        this.destroyed = true;
        this.core.deregisterChannel(this);
    }

    byte[] getOpenRequest() {
        return this.openRequest;
    }

    void storeOpenRequest(byte[] openRequest) {
        if (this.openRequest != null) {
            throw new IllegalStateException("Can only store an open request once per channel");
        }
        this.openRequest = openRequest;
    }

    /**
     * Realtime channels call sendRealtimeData without passing this channel, unlike sendData.
     */
    public void writeData(byte[] bytes, int offset, int length) {
        synchronized (this.core) {
            if (this.closeSent || this.destroyed) {
                throw new IllegalStateException("Channel may no longer be written to");
            } else if (this.isRealtime) {
                this.core.sendRealtimeData(bytes, offset, length);
            } else {
                this.core.sendData(this, bytes, offset, length);
            }
        }
    }
}
