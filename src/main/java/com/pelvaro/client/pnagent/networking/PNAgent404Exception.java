package com.pelvaro.client.pnagent.networking;

/**
 * Thrown when the PNAgent site answers HTTP 404 (the address does not point to a site).
 */
public class PNAgent404Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public PNAgent404Exception() {
        super("HTTP 404");
    }
}
