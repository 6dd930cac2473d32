/*
 * Declares the contract for a reducer. It is initialised with a power-of-two size and a ratio. It
 * then reduces either an input slice or only what the queue holds, writing to a RedExOutputBuffer
 * with session and throughput contexts.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;

public abstract class BufferReducer {
  public abstract void init(final int pow2, final int ratio);

  public abstract boolean reduce(final byte[] inBuff, final int inpos, final int inlen,
      final VirtualWriteQueue vwq, final RedExOutputBuffer outBuff, WDContext session, HighThroughputContext throughput_ctx);

  public abstract boolean reduce(VirtualWriteQueue vwq, RedExOutputBuffer ro, WDContext session, HighThroughputContext throughput_ctx);
}
