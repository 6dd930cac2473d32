package com.pelvaro.client.module;

// Receives the inbound data passed along the stack, one module to the next.
public interface DataConsumer {

    void consumeData(byte[] data, int offset, int length) throws Exception;

    void endConsuming(int reason, Throwable cause);

    void warn(Throwable cause);
}
