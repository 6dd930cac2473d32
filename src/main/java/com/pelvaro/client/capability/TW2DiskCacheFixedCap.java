package com.pelvaro.client.capability;

/**
 * This is a flag capability.
 */
public class TW2DiskCacheFixedCap extends FlagCapability
{
  public TW2DiskCacheFixedCap()
  {
    gID = 12;
  }

  public TW2DiskCacheFixedCap(byte packet[], int index)
  {
    this();
  }
}
