/*
 * Carries a seamless-feature bit mask in an eight-byte record. negotiate copies the agent's mask
 * unchanged instead of combining it with this side's, and equality looks only at the mask.
 */
package com.pelvaro.client.capability;

public class SeamlessCap extends Capability
{
  private static final int SEAMLESS_CAP_SLOGON = 1;
  private static final int SEAMLESS_CAP_DEFERRED_UPDATE = 2;
  private static final int SEAMLESS_CAP_BALANCE_NC = 4;
  private static final int SEAMLESS_CAP_NC_PREDICTION = 8;
  private static final int SEAMLESS_CAP_ZERO_LATENCY1 = 16;

  private int seamlessMask;

  private SeamlessCap()
  {
    gID = 3;
    // 1 | 16 gives a default mask of 0x11.
    seamlessMask = SEAMLESS_CAP_SLOGON | SEAMLESS_CAP_ZERO_LATENCY1;
  }

  public SeamlessCap(byte[] packet, int index)
  {
    gID = 3;
    // Only two bytes are read here, though getBytes writes four, so a mask parsed from a packet
    // never has bits above 16.
    seamlessMask = readUInt2(packet, index + 4);
  }

  public SeamlessCap(int seamlessMask)
  {
    gID = 3;
    this.seamlessMask = seamlessMask;
  }

  public int size()
  {
    return 8;
  }

  public byte[] getBytes()
  {
    // All 32 mask bits are written, low byte first, after the four header bytes.
    byte[] data = {8, 0, (byte)gID, 0, (byte)(seamlessMask & 0xFF), (byte)((seamlessMask>>>8) & 0xFF),
        (byte)((seamlessMask>>>16) & 0xFF), (byte)((seamlessMask>>>24) & 0xFF)};
    return data;
  }

  public int getID()
  {
    return gID;
  }

  public Capability negotiate(Capability agentCap)
  {
    if (!(agentCap instanceof SeamlessCap)) { return null; }
    SeamlessCap host = (SeamlessCap)agentCap;
    return new SeamlessCap(host.seamlessMask);
  }

  public boolean equals(Capability cap)
  {
    return ((cap instanceof SeamlessCap) && (((SeamlessCap)cap).seamlessMask == seamlessMask));
  }

}
