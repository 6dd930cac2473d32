package com.pelvaro.client.module;

import java.io.IOException;

// Little-endian reads of the inbound data of a command or channel.
public interface ReadStream {

    byte readByte() throws IOException;

    int readUInt1() throws IOException;

    int readInt2() throws IOException;

    int readUInt2() throws IOException;

    int readInt3() throws IOException;

    int readUInt3() throws IOException;

    int readInt4() throws IOException;

    void readBytes(byte[] data, int offset, int length) throws IOException;

    void skipBytes(int length) throws IOException;

    String readString(int encoding, int length) throws IOException;

    int available();
}
