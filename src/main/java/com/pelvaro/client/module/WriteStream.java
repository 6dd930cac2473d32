package com.pelvaro.client.module;

// Outbound side of a module: data written here goes towards the server.
public interface WriteStream {

    void writeBytes(byte[] data, int offset, int length) throws Exception;

    void endWriting(Throwable cause);
}
