/*
 * Contract for decompressors: init once, then each expand call returns how many slices buffers(),
 * offsets() and lengths() describe.
 */
package com.pelvaro.client.module;

public abstract class BufferExpander {
    public abstract void init(final int pow2, final int maxMatchLen);

    public abstract int expand(final byte[] inBuff, int off, final int len);

    public abstract byte[][] buffers();

    public abstract int[] offsets();

    public abstract int[] lengths();
}
