/*
 * Splits an incoming byte stream into frames, each preceded by a 2-byte little-endian length, and
 * passes each frame whole to gConsumer. Outgoing data gets the same prefix before it goes to
 * gWriteStream. A frame that spans several calls to consumeData is gathered in gBuf. The
 * g-prefixed fields carry that progress between calls, so the stream must arrive in order. When
 * the driver is disabled, data passes through unchanged in both directions.
 */
package com.pelvaro.client.module.pd.rframe;

import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolDriverParameters;

/**
 * Controls the framing layer.
 * Incoming data is split into length-prefixed frames and passed on;
 * outgoing data gets a 2-byte little-endian length prefix.
 */
public final class RFrameProtocolDriver extends ProtocolDriver
{
  private static final boolean DEFAULT_ENABLED = false;
  private static final ProtocolDriverParameters MODULE_PARAMETERS =
    new ProtocolDriverParameters(
        "Framing",
        1, 1,
        "PDRFRAME", 9
    );

  /**
   * Starts at 2048 bytes and is replaced only by a larger array when a longer frame arrives; it
   * never shrinks.
   */
  private volatile byte[] gBuf;
  private volatile int gBufOff;
  private volatile int gBufLeft;
  private volatile int gBufLen;
  /**
   * Low byte of a length header whose high byte has not yet arrived.
   */
  private volatile int gHeader0;
  private volatile boolean gBufPending;
  private volatile boolean gBufLenUnknown;

  public RFrameProtocolDriver()
  {
    super(DEFAULT_ENABLED, MODULE_PARAMETERS);
    gBuf = new byte[2048];
  }

  public void consumeData(byte[] data, int off, int len)
    throws Exception
  {
    if(getEnabled())
    {
      if(this.gBufPending)
      {
        int size;
        if(this.gBufLenUnknown)
        {
          // Completes the length from the saved low byte and this call's first byte; for example,
          // a saved 0x10 and 0x02 give 0x0210, which is 528.
          this.gBufLen = this.gHeader0 | ((data[off] & 0xFF) << 8);
          this.gBufOff = 0;
          if(this.gBuf.length < this.gBufLen)
            this.gBuf = new byte[this.gBufLen];
          this.gBufLeft = this.gBufLen;
          off++;
          len--;
          this.gBufLenUnknown = false;
        }
        // Too few bytes to finish the frame, so the whole chunk is kept and the rest is awaited in
        // the next call.
        if(this.gBufLeft > len)
        {
          size = len;
          System.arraycopy(data, off, this.gBuf, this.gBufOff, size);
          this.gBufOff += size;
          this.gBufLeft -= size;
          return;
        }
        System.arraycopy(data, off, this.gBuf, this.gBufOff, this.gBufLeft);
        // The finished frame is delivered from gBuf, and any remaining bytes then go through the
        // frame loop below.
        gConsumer.consumeData(this.gBuf, 0, this.gBufLen);
        off += this.gBufLeft;
        len -= this.gBufLeft;
        this.gBufPending = false;
      }
      while(len != 0)
      {
        if(len >= 2)
        {
          // HL_IN_2BYTE_PDU_LENGTH;
          int szFrame = (data[off] & 0xFF) | ((data[off+1] & 0xFF) << 8);
          off += 2;
          len -= 2;
          // A frame lying wholly in this chunk is passed straight from the caller's array without
          // copying.
          if(szFrame <= len)
          {
            //HL_IN_WHOLE_DATA (szFrame)
            gConsumer.consumeData(data, off, szFrame);
            off += szFrame;
            len -= szFrame;
            continue;
          }
          // For a partial frame, the available bytes go to the start of gBuf and the remainder is
          // awaited in later calls.
          this.gBufPending = true;
          if(this.gBuf.length < szFrame)
            this.gBuf = new byte[szFrame];
          System.arraycopy(data, off, this.gBuf, 0, len);
          this.gBufLen = szFrame;
          this.gBufOff = len;
          this.gBufLeft = (szFrame - len);
          break;
        }
        //HL_IN_HALF_PDU_LENGTH_NO
        this.gHeader0 = data[off] & 0xFF;
        this.gBufLenUnknown = true;
        this.gBufPending = true;
        break;
        
      } //while
    }
    else
     gConsumer.consumeData(data, off, len);
  }

  /*
   * Prefixes the data with its 2-byte little-endian length. If there is
   * room before off, the prefix is written into the caller's buffer;
   * otherwise the data is copied into a new buffer.
   */
  public synchronized void writeBytes(byte[] data, int off,
      int len) throws Exception
  {
    if(this.getEnabled())
    {
      if(off < 2)
      {
        byte[] temp = new byte[len+2];
        System.arraycopy(data, off, temp, 2, len);
        data = temp;
        off = 2;
      }
      // For a len of 300, the prefix bytes are 0x2C and then 0x01.
      data[off-2] = (byte)len;
      data[off-1] = (byte)(len >> 8);
      off -= 2;
      len += 2;
    }
    this.gWriteStream.writeBytes(data, off, len);
  }
}
