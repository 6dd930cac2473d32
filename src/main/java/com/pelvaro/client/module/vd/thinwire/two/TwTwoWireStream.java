/*
 * Adapts any ReadStream to the decoders of TwTwoReadStream by forwarding each primitive read to a
 * wrapped stream. switchReadStream can replace that stream, so one decoder, with its
 * last-coordinate state, reads from successive sources. readString is not supported and throws.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.ReadStream;

import java.io.IOException;

public class TwTwoWireStream extends TwTwoReadStream {
  private ReadStream readStream;

  TwTwoWireStream(ReadStream stream) {
    readStream = stream;
  }

  /**
   * Only the source changes; the last coordinate is kept unless reInitialize is called separately.
   */
  void switchReadStream(ReadStream stream) {
    readStream = stream;
  }

  public byte readByte() throws IOException {
    return readStream.readByte();
  }

  public void readBytes(byte[] buffer, int off, int len) throws IOException {
    readStream.readBytes(buffer, off, len);
  }

  public int readUInt1() throws IOException {
    return readStream.readUInt1();
  }

  public int readInt2() throws IOException {
    return readStream.readInt2();
  }

  public int readUInt2() throws IOException {
    return readStream.readUInt2();
  }

  public int readInt3() throws IOException {
    return readStream.readInt3();
  }

  public int readUInt3() throws IOException {
    return readStream.readUInt3();
  }

  public int readInt4() throws IOException {
    return readStream.readInt4();
  }

  public void skipBytes(int bytes) throws IOException {
    readStream.skipBytes(bytes);
  }

  public String readString(int encodingType, int size) throws IOException {
    throw new RuntimeException("Not implemented");
  }

  /**
   * The clip region count check in the base class uses this to bound how many rectangles an entry
   * may claim.
   */
  public int available() {
    return readStream.available();
  }
}
