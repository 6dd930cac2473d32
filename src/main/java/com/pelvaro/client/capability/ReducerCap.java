/*
 * Holds a bitmap-reducer bit mask as a capability. The mask comes from a constructor argument or
 * from a packet at offset 4, and getReducersSpecific turns bits 2, 4 and 8 into three flags plus
 * an enabled flag, which getHighReducer ranks. negotiate builds a fresh capability from the
 * bitwise AND of both masks, and getBytes writes a six-byte record that ends with the mask, low
 * byte first.
 */
package com.pelvaro.client.capability;

public class ReducerCap extends Capability
{
  /** Mask flag for enabling mark2 bitmap reductions. */
  public static final int MARK2_MASK = 2;
  /** Mask flag for enabling v3 bitmap reductions. */
  public static final int V3_MASK = 4;
  /** Mask flag for enabling v4 bitmap reductions. */
  public static final int V4_MASK = 8;

  private boolean mark2;
  private boolean v3;
  private boolean v4;
  private boolean enabled;
  /**
   * Raw mask as received; bits outside the three masks are kept and sent back out but never set a
   * flag.
   */
  private int reducersMask;

  private ReducerCap()
  {
    mark2 = false;
    v3 = false;
    v4 = false;
    enabled = false;
    gID = 2;
    reducersMask = 0;
    getReducersSpecific();
  }

  public ReducerCap(int reducersMask)
  {
    mark2 = false;
    v3 = false;
    v4 = false;
    enabled = false;
    gID = 2;
    this.reducersMask = reducersMask;
    getReducersSpecific();
  }

  public ReducerCap(byte[] packet, int index)
  {
    mark2 = false;
    v3 = false;
    v4 = false;
    enabled = false;
    gID = 2;
    // Offset 4 skips the four header bytes that getBytes writes before the mask.
    reducersMask = readUInt2(packet, index + 4);
    getReducersSpecific();
  }

  public int size()
  {
    return 6;
  }

  public byte[] getBytes()
  {
    // The mask is written in two bytes, low first, so any bits above 16 are dropped; the leading 6
    // must match size().
    byte data[] = {
      6, 0, (byte)gID, 0, (byte)reducersMask, (byte)(reducersMask >>> 8)
    };
    return data;
  }

  public int getID()
  {
    return gID;
  }

  /**
   * Gets the highest bitmap reducer flavor supported on this client.
   *
   * @return 2, 3 or 4 depending on the protocol flavor used for bitmap reductions,
   *         or 0 if no reducer is enabled.
   */
  public int getHighReducer()
  {
    int highReducer = 0;

    if (enabled)
    {
      if (v4)
      {
        highReducer = 4;
      }
      else if (v3)
      {
        highReducer = 3;
      }
      else if (mark2)
      {
        highReducer = 2;
      }
    }

    return highReducer;
  }

  public Capability negotiate(Capability agentCap)
  {
    if (!(agentCap instanceof ReducerCap))
    {
      return null;
    }
    ReducerCap host = (ReducerCap)agentCap;
    // Example: 0x0E & 0x06 = 0x06, which sets mark2 and v3, so getHighReducer on the result gives
    // 3.
    return new ReducerCap(reducersMask & host.reducersMask);
  }

  public boolean equals(Capability cap)
  {
    boolean result = false;

    if (cap instanceof ReducerCap)
    {
      ReducerCap c = (ReducerCap)cap;

      // Compares the decoded flags, not the raw mask, so masks that differ only in other bits are
      // equal.
      if ((c.enabled == enabled) &&
          (c.mark2 == mark2) &&
          (c.v3 == v3) &&
          (c.v4 == v4) &&
          (c.gID == gID))
      {
        result = true;
      }
    }

    return result;
  }

  /**
   * Only ever sets flags to true, so it relies on each constructor clearing them first and
   * assigning reducersMask before the call.
   */
  private void getReducersSpecific()
  {
    if ((reducersMask & MARK2_MASK) != 0)
    {
      mark2 = true;
    }
    if ((reducersMask & V3_MASK) != 0)
    {
      v3 = true;
    }
    if ((reducersMask & V4_MASK) != 0)
    {
      v4 = true;
    }
    enabled = mark2 || v3 || v4;
  }
}
