package com.pelvaro.sdk.cgp.services;

/**
 * Sends data on one TcpProxyService connection.
 */
public interface WriteStream {
    void writeData(byte[] data, int offset, int length);

    void close();
}
