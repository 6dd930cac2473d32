package com.pelvaro.client.module;

// A module that writes its outbound data to a WriteStream.
public interface WriteStreamUser {

    void setWriteStream(WriteStream stream);
}
