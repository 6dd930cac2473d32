/*
 * Carries one overhead value in a six-byte capability record, read from or written to the two
 * bytes after the header; negotiation keeps the larger of the two sides' values.
 */
package com.pelvaro.client.capability;

public class SSLOverheadCap extends Capability
{
  private static final int SIZE = 6;
  private int sslOverhead;

  public SSLOverheadCap(byte packet[], int index)
  {
    gID = 17;
    sslOverhead = readUInt2(packet, index + 4);
  }

  public SSLOverheadCap(int sslOverhead)
  {
    this.gID = 17;
    this.sslOverhead = sslOverhead;
  }

  public int size()
  {
    return SIZE;
  }

  public byte[] getBytes()
  {
    // Written low byte first in two bytes, so values above 0xFFFF lose their high bits.
    byte data[] = {
      (byte)SIZE, 0, (byte)gID, 0,
      (byte)(sslOverhead & 0xFF), (byte)((sslOverhead >>> 8) & 0xFF)
    };

    return data;
  }

  public int getID()
  {
    return gID;
  }

  public Capability negotiate(Capability agentCap)
  {
    if (!(agentCap instanceof SSLOverheadCap))
    {
      return null;
    }

    SSLOverheadCap sslCap = (SSLOverheadCap)agentCap;
    /*
     * Use the larger of the 2 values.
     */
    int maxOverhead = (sslCap.sslOverhead > sslOverhead) ? sslCap.sslOverhead : sslOverhead;
    // Example: 20 here and 32 from the agent gives 32. Any other capability type gets null above.
    return new SSLOverheadCap(maxOverhead);
  }

  public boolean equals(Capability cap)
  {
    boolean result = false;

    if (cap instanceof SSLOverheadCap)
    {
      SSLOverheadCap c = (SSLOverheadCap)cap;

      if ((c.sslOverhead == sslOverhead) && (c.gID == gID))
      {
        result = true;
      }
    }

    return result;
  }
}
