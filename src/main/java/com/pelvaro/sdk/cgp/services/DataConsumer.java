package com.pelvaro.sdk.cgp.services;

/**
 * Receives the events and data of one TcpProxyService connection.
 */
public interface DataConsumer {
    /** The connection has been closed. */
    void connectionClosed();

    /** The answer to the open request. */
    void connectionOpenResponse(boolean success);

    /** Data received on the connection. */
    void consumeData(byte[] data, int offset, int length);
}
