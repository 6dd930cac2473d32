/*
 * Checks the V3 reducer against the Expander in V3 mode. The reduce helper runs the reducer with a
 * VirtualWriteQueue, a WDContext capped at 2048-byte writes and a HighThroughputContext, and
 * returns the packet; an Expander activated for V3 must turn that packet back into the exact
 * input. The reducer and the queue are fields used by every call within a test, so packets sent in
 * a row share one history. Two tests feed hand-built packets instead: a header-only packet must
 * deliver nothing, and compressed data with no coder assigned must make V3Expander throw.
 */
package com.pelvaro.client.module;

import static org.junit.Assert.*;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Test;

public class V3RoundTripTest {
  static class Sink implements DataConsumer {
    final ByteArrayOutputStream got = new ByteArrayOutputStream();
    public void consumeData(byte[] b, int o, int l) { got.write(b, o, l); }
    public void endConsuming(int s, Throwable t) {}
    public void warn(Throwable t) {}
  }

  private final V3Reducer reducer = new V3Reducer();
  private final VirtualWriteQueue queue = new VirtualWriteQueue();
  private final WDContext wdctx = new WDContext(null) {
    @Override public int getMaxVirtualWriteLength() { return 2048; }
  };
  private final HighThroughputContext ht = new HighThroughputContext();

  private byte[] reduce(byte[] data) {
    byte[] out = new byte[2048];
    RedExOutputBuffer ob = new RedExOutputBuffer(out, 0, out.length);
    // The test requires a false result and an empty queue, so any queued virtual write must have
    // gone into this one packet.
    assertFalse(reducer.reduce(data, 0, data.length, queue, ob, wdctx, ht));
    assertTrue(queue.isEmpty());
    queue.compact(); // as ICA30WinstationDriver does after each compressData
    // Only the first getLength bytes of the 2048-byte buffer belong to the packet.
    return Arrays.copyOf(out, ob.getLength());
  }

  @Test(timeout = 10000)
  public void packetsInARowExpandToTheInput() throws Exception {
    reducer.init(16, 2048);
    Expander exp = new Expander();
    Sink sink = new Sink();
    exp.setDataConsumer(sink);
    exp.ActivateExpander(16, 2048, Expander.V3_EXPANSION);
    byte[] text = "The quick brown fox jumps over the lazy dog; the quick brown fox again. ".repeat(6).getBytes("US-ASCII");
    int total = 0, wire = 0;
    for (int i = 0; i < 4; i++) {
      byte[] pkt = reduce(text);
      wire += pkt.length;
      exp.consumeData(pkt, 0, pkt.length);
      total += text.length;
      // Each packet's output is checked in its own slice: after packet i, the sink holds
      // (i+1)·text.length bytes, and the last text.length of them must equal the input.
      assertArrayEquals("packet " + i, text, Arrays.copyOfRange(sink.got.toByteArray(), total - text.length, total));
    }
    // Four copies of the text must take less than half their size on the wire, which is only
    // possible with matches against earlier packets.
    assertTrue("history must shrink repeated data: " + wire + " vs " + total, wire < total / 2);
  }

  @Test(timeout = 10000)
  public void virtualWriteComesBackWithItsChannelHeader() throws Exception {
    reducer.init(16, 2048);
    Expander exp = new Expander();
    Sink sink = new Sink();
    exp.setDataConsumer(sink);
    exp.ActivateExpander(16, 2048, Expander.V3_EXPANSION);
    byte[] vc = "abcabcabcabcabcabcabcabc".getBytes("US-ASCII");
    queue.addWrite(9, vc, 0, vc.length);
    byte[] ica = {0x06, 0x06, 0x00};
    byte[] pkt = reduce(ica);
    exp.consumeData(pkt, 0, pkt.length);
    ByteArrayOutputStream want = new ByteArrayOutputStream();
    want.write(ica);
    // The expected virtual-write framing is 0x30, then a length that counts the channel byte plus
    // the data (24 + 1 = 25), then channel 9, then the data itself.
    want.write(new byte[] {0x30, (byte) (vc.length + 1), 9});
    want.write(vc);
    assertArrayEquals(want.toByteArray(), sink.got.toByteArray());
  }

  @Test(timeout = 10000)
  public void headerOnlyPacketDeliversNothing() throws Exception {
    Expander exp = new Expander();
    Sink sink = new Sink();
    exp.setDataConsumer(sink);
    exp.ActivateExpander(16, 2048, Expander.V3_EXPANSION);
    // only a define-number-of-coders header, no data slabs
    byte[] pkt = {4, 0, 1, (byte) 0xF8};
    exp.consumeData(pkt, 0, pkt.length);
    assertEquals(0, sink.got.size());
  }

  @Test(timeout = 10000)
  public void compressedDataWithoutCoderIsRejected() {
    V3Expander exp = new V3Expander();
    exp.init(16, 2048);
    // header read from the back: length 5, then signal channel 63 compressed+complete
    byte[] pkt = {1, 2, 3, 4, 5, 5, (byte) ((63 << 2) | 3)};
    try {
      exp.expand(pkt, 0, pkt.length);
      fail("no coder assigned");
    } catch (V3ExpanderException expected) {
    }
  }
}
