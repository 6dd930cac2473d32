package com.pelvaro.client.module;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class Mark2ExpanderTest {
  static class Sink implements DataConsumer {
    final ByteArrayOutputStream got = new ByteArrayOutputStream();
    public void consumeData(byte[] b, int o, int l) { got.write(b, o, l); }
    public void endConsuming(int s, Throwable t) {}
    public void warn(Throwable t) {}
  }

  /** Packs codes LSB first into little-endian 16-bit words. */
  static byte[] pack(int[][] codes) {
    long bits = 0; int n = 0;
    for (int[] c : codes) { bits |= ((long) c[0]) << n; n += c[1]; }
    int words = (n + 15) / 16;
    byte[] out = new byte[words * 2];
    for (int i = 0; i < out.length; i++) out[i] = (byte) (bits >>> (8 * i));
    return out;
  }

  @Test(timeout = 10000)
  public void literalsAndStoredBytesAcrossPackets() throws Exception {
    Expander exp = new Expander();
    Sink sink = new Sink();
    exp.setDataConsumer(sink);
    exp.ActivateExpander(16, 2048, Expander.MARK2_EXPANSION);
    // Literal = code class (3 bits) + index bits, over a move-to-front table that starts as identity.
    // 'A'(65), 'B'(66), 'C'(67): class 6, 6 index bits. Then 'A' has moved to index 32: class 5.
    byte[] bits = pack(new int[][] {{6 | (1 << 3), 9}, {6 | (2 << 3), 9}, {6 | (3 << 3), 9}, {5, 8}});
    ByteArrayOutputStream p = new ByteArrayOutputStream();
    p.write(new byte[] {0, 0, 0, 0}); // first packet: initial safe match distance
    p.write(new byte[] {4, 0}); // bytes to make from codes
    p.write(bits);
    p.write(new byte[] {2, 0, 'x', 'y'}); // stored trailing bytes
    byte[] pkt = p.toByteArray();
    exp.consumeData(pkt, 0, pkt.length);
    assertEquals("ABCAxy", sink.got.toString("US-ASCII"));
    // later packets have no distance prefix
    byte[] pkt2 = {0, 0, 3, 0, 'z', 'z', 'z'};
    exp.consumeData(pkt2, 0, pkt2.length);
    assertEquals("ABCAxyzzz", sink.got.toString("US-ASCII"));
  }

  @Test(timeout = 10000)
  public void emptyPacketDeliversNothingMore() throws Exception {
    Expander exp = new Expander();
    Sink sink = new Sink();
    exp.setDataConsumer(sink);
    exp.ActivateExpander(16, 2048, Expander.MARK2_EXPANSION);
    byte[] pkt = {0, 0, 0, 0, 0, 0, 3, 0, 'z', 'z', 'z'};
    exp.consumeData(pkt, 0, pkt.length);
    // a packet that expands to no bytes must not repeat the previous output
    byte[] empty = {0, 0, 0, 0};
    exp.consumeData(empty, 0, empty.length);
    assertEquals("zzz", sink.got.toString("US-ASCII"));
  }

  @Test(timeout = 10000)
  public void reducerOutputExpandsBack() throws Exception {
    Mark2Reducer red = new Mark2Reducer();
    red.init(16, 300);
    Mark2Expander exp = new Mark2Expander();
    exp.init(16, 300);
    byte[] text = "hello hello hello world, hello world again and again ".repeat(5).getBytes("US-ASCII");
    for (int round = 0; round < 3; round++) {
      int nr = red.reduce(text, 0, text.length, 0, 0, true);
      ByteArrayOutputStream wire = new ByteArrayOutputStream();
      for (int i = 0; i < nr; i++) wire.write(red.buffers()[i], red.offsets()[i], red.lengths()[i]);
      byte[] w = wire.toByteArray();
      int n = exp.expand(w, 0, w.length);
      ByteArrayOutputStream got = new ByteArrayOutputStream();
      for (int i = 0; i < n; i++) got.write(exp.buffers()[i], exp.offsets()[i], exp.lengths()[i]);
      assertArrayEquals("round " + round, text, got.toByteArray());
      if (round > 0) assertTrue("history used", w.length < text.length / 2);
    }
  }
}
