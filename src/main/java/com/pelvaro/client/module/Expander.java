/*
 * Sits in a byte pipeline between a provider and a DataConsumer, passing each incoming chunk
 * through the currently selected BufferExpander and forwarding the expanded result.
 * ActivateExpander picks or keeps an implementation by level, re-initialises it and clears the
 * pause flag. While paused, data bypasses expansion untouched. setDataConsumer must be called
 * before any data, end or warning arrives, since every forward goes to that consumer.
 */
package com.pelvaro.client.module;

public class Expander implements DataProvider, DataConsumer {

  public static final int NULL_EXPANSION  = 0;
  public static final int MARK2_EXPANSION = 2;
  public static final int V3_EXPANSION    = 3;
  public static final int V4_EXPANSION    = 4;

  /**
   * Starts as a pass-through, so data flows unchanged until ActivateExpander selects a real
   * expander.
   */
  private BufferExpander gExpander = new NullExpander();
  private boolean paused = false;
  private DataConsumer consumer;

  public void ActivateExpander(final int pow2, final int ratio, final int expanderLevel) {
    // A non-positive size is ignored for every level except 3 and 4, which accept it.
    if ((pow2 <= 0) && (expanderLevel != V3_EXPANSION) && (expanderLevel != V4_EXPANSION))
      return;

    switch(expanderLevel) {
    case V3_EXPANSION:
    case V4_EXPANSION:
      // An existing instance of the right type is reused, but init below still resets it; levels 3
      // and 4 share one implementation.
      if (!(gExpander instanceof V3Expander)) gExpander = new V3Expander();
      break;
    case MARK2_EXPANSION:
      if (!(gExpander instanceof Mark2Expander)) gExpander = new Mark2Expander();
      break;
    case NULL_EXPANSION:
      if (!(gExpander instanceof NullExpander)) gExpander = new NullExpander();
      break;
    // An unknown level keeps the current expander, yet still re-initialises and unpauses it.
    default:
      break;
    }

    gExpander.init(pow2, ratio);
    unPause();
  }

  /**
   * Does not change the pause flag.
   */
  public void disableExpander() {
    gExpander = new NullExpander();
  }
  
  public void pause() {
    paused = true;
  }

  public void unPause() {
    paused = false;
  }

  public void consumeData(final byte[] inputBytes, final int off,
      final int len) throws Exception {
    if (paused) {
      consumer.consumeData(inputBytes, off, len);
    } else {
      int nBuffs;
      int m;
      int n;
      int copypos;
      int length;
      final BufferExpander exp = gExpander;

      nBuffs = exp.expand(inputBytes, off, len);
      byte[][] buffers = exp.buffers();
      int[] offsets = exp.offsets();
      int[] lengths = exp.lengths();

      // Several slices, such as a wrapped history window, are copied into one new array so the
      // consumer sees a single contiguous chunk; a count of 0 forwards nothing.
      if (nBuffs >= 2) {
        length = 0;

        for (m = 0; m < nBuffs; m++) {
          length += lengths[m];
        }

        byte[] array = new byte[length];
        copypos = 0;

        for (n = 0; n < nBuffs; n++) {
          System.arraycopy(buffers[n], offsets[n], array, copypos, lengths[n]);
          copypos += lengths[n];
        }

        consumer.consumeData(array, 0, copypos);
      } else if (nBuffs == 1) {
        consumer.consumeData(buffers[0], offsets[0], lengths[0]);
      }
    }
  }

  public void endConsuming(int status, Throwable err) {
    consumer.endConsuming(status, err);
  }

  public void setDataConsumer(DataConsumer dc) {
    consumer = dc;
  }

  public void warn(Throwable err) {
    consumer.warn(err);
  }

  /**
   * Reports the caller's own slice back unchanged, so passing data through costs no copy.
   */
  private final class NullExpander extends BufferExpander {
    private byte[][] gBuffs = new byte[1][];
    private int[] gOffsets = new int[1];
    private int[] gLengths = new int[1];

    @Override
    public final void init(final int pow2, final int maxMatchLen) {
    }

    @Override
    public final int expand(byte[] inBuff, int off, int len) {
      gBuffs[0] = inBuff;
      gOffsets[0] = off;
      gLengths[0] = len;
      return 1;
    }

    @Override
    public final byte[][] buffers() {
      return gBuffs;
    }

    @Override
    public final int[] offsets() {
      return gOffsets;
    }

    @Override
    public final int[] lengths() {
      return gLengths;
    }
  }
}
