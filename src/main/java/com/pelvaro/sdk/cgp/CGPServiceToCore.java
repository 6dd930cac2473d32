package com.pelvaro.sdk.cgp;

/**
 * The part of the CGPCore that a bound CGPService may use.
 */
public interface CGPServiceToCore {
    /**
     * Opens a channel for the service and sends the open request carrying openData.
     */
    CGPChannel openChannel(boolean sequenced, int channelMode, byte[] openData);
}
