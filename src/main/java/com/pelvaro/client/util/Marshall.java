package com.pelvaro.client.util;

import java.io.ByteArrayOutputStream;

/**
 * All encoders and decoders here are little-endian: the least significant byte sits at the lowest
 * index. There is no bounds checking, so a buffer too short for the value fails with
 * ArrayIndexOutOfBoundsException.
 */
public final class Marshall
{

  private Marshall()
  {
  }

  
  /**
   * Writes the integer i as 2 bytes at position offset in the buffer array.
   * 
   * 
   * @param buffer
   * @param offset
   * @param i
   * @return the offset after i has been written
   */
  public static final int writeInt2(byte[] buffer, int offset, int i)
  {
    // Only the low 16 bits of i are kept. For example, 0x00012345 writes 0x45 and then 0x23.
    buffer[offset++] = (byte) i;
    buffer[offset++] = (byte) (i >> 8); 

    return offset;
  }

  
  /**
   * Writes the integer i as 4 bytes at position offset in the buffer array
   *
   * @param buffer
   * @param offset
   * @param i
   * @return the offset after i has been written 
   */
  public static final int writeInt4(byte[] buffer, int offset, int i)
  {
    buffer[offset++] = (byte) i;
    buffer[offset++] = (byte) (i >> 8); 
    buffer[offset++] = (byte) (i >> 16);
    buffer[offset++] = (byte) (i >> 24);

    return offset;
  }

  
  /**
   * Writes the long i as 4 bytes at position offset in the buffer array.
   *
   * @param buffer
   * @param offset
   * @param i
   * @return the offset after i has been written
   */
  public static final int writeLong(byte[] buffer, int offset, long i)
  {
    // Only the low 32 bits of the long are written. For example, 0x100000002L writes 02 00 00 00.
    buffer[offset++] = (byte) (0x000000ffL & i);
    buffer[offset++] = (byte) ((0x0000ff00L & i) >> 8);
    buffer[offset++] = (byte) ((0x00ff0000L & i) >> 16);
    buffer[offset++] = (byte) ((0xff000000L & i) >> 24);

    return offset;
  }


  /**
   * Writes the integer i as 2 bytes. 
   * The sign of the low order short in i is preserved.
   * 
   * @param baos output
   * @param i the int representation of the bytes to be written
   */
  public static final void writeInt2(ByteArrayOutputStream baos, int i) {
    baos.write((byte) i); 
    baos.write((byte) (i >> 8));
  }

  
  /**
   * Writes the integer i as 4 bytes 
   * 
   * @param baos output
   * @param i int representation of the bytes to be written
   */
  public static final void writeInt4(ByteArrayOutputStream baos, int i) {
    baos.write((byte) i); 
    baos.write((byte) (i >> 8)); 
    baos.write((byte) (i >> 16)); 
    baos.write((byte) (i >> 24));
  }

  /**
   * Reads the short from the two bytes at position index in the buffer 
   * array.
   *
   * @param buffer
   * @param index
   * @return the short
   */
  public static final short readInt2(byte[] buffer, int index)
  {
    // Masking each byte with 0xFF stops sign extension. The short cast then restores the sign, so
    // the bytes FF FF read as -1.
    return (short) ((buffer[index]&0xFF) | ((buffer[index+1]&0xFF) << 8));
  }

  
  /**
   * Reads the int value from the four bytes from position index in the buffer 
   * array.
   *
   * @param buffer
   * @param index
   * @return the int
   */
  public static final int readInt4(byte[] buffer, int index)
  {
    return ((buffer[index]&0xFF) | 
            ((buffer[index+1]&0xFF) << 8) |
            ((buffer[index+2]&0xFF) << 16) | 
            ((buffer[index+3]&0xFF) << 24));
  }

  
  /**
   * Reads an unsigned short from the two bytes at position index in the 
   * buffer array. 
   *
   * @param buffer
   * @param index
   * @return the unsigned int value
   */
  public final static int readUInt2(byte[] buffer, int index) {
    // The same bytes FF FF read here as 65535, because no short cast is applied.
    return (buffer[index]&0xFF) | ((buffer[index+1]&0xFF) << 8);
  }


  /**
   * Reads an unsigned byte from the position index in the buffer array.
   *
   * @param buffer
   * @param index
   * @return the unsigned int value
   */
  public final static int readUInt1(byte[] buffer, int index) {
    return (buffer[index]&0xFF);
  }

}
