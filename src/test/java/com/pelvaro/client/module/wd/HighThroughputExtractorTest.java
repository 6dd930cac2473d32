/*
 * Tests HighThroughputExtractor by routing its output into a Sink that collects every byte passed
 * on. With high throughput enabled, each packet's leading header bytes are stripped before the
 * payload is passed on, and a bandwidth field updates the output speed in the context. With it
 * left off, bytes pass through untouched.
 */
package com.pelvaro.client.module.wd;

import static org.junit.Assert.*;

import com.pelvaro.client.module.DataConsumer;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class HighThroughputExtractorTest {
  static class Sink implements DataConsumer {
    final ByteArrayOutputStream got = new ByteArrayOutputStream();
    public void consumeData(byte[] b, int o, int l) { got.write(b, o, l); }
    public void endConsuming(int s, Throwable t) {}
    public void warn(Throwable t) {}
  }

  private HighThroughputExtractor extractor(Sink sink, boolean on) {
    HighThroughputExtractor hte = new HighThroughputExtractor();
    hte.setDataConsumer(sink);
    // The enabled case needs both calls; the pass-through test makes neither.
    if (on) { hte.setUseHighThroughput(); hte.setCanDoHighThroughput(true); }
    return hte;
  }

  @Test(timeout = 5000)
  public void bandwidthAndRoundTripFieldsAreStripped() throws Exception {
    Sink sink = new Sink();
    HighThroughputExtractor hte = extractor(sink, true);
    // flags: bandwidth estimate + round trip estimate; bandwidth = count 20, mantissa 0 -> 2048 B/s
    byte[] pkt = {0x18, 0x00, (byte) 0xA0, 0x34, 0x12, 'P', 'A', 'Y'};
    hte.consumeData(pkt, 0, pkt.length);
    assertEquals("PAY", sink.got.toString("US-ASCII"));
    // 10% of 2048 is 204.8, which truncates to 204, giving an expected speed of 1844 bytes per
    // second.
    assertEquals(2048 - 204, hte.getContext().outputSpeedInBytesPerSec); // 10% off with no line loading
  }

  @Test(timeout = 5000)
  public void plainFlagsByteOnlyIsStripped() throws Exception {
    Sink sink = new Sink();
    HighThroughputExtractor hte = extractor(sink, true);
    byte[] pkt = {9, 9, (byte) 0x80, 'o', 'k'}; // interrupt flag ignored without useInterruption
    // Offset 2, length 3 skips the two leading 9s, so the extractor reads only the given range.
    hte.consumeData(pkt, 2, 3);
    assertEquals("ok", sink.got.toString("US-ASCII"));
    // With no bandwidth field present, the speed stays at its starting value of 100000.
    assertEquals(100000, hte.getContext().outputSpeedInBytesPerSec);
  }

  @Test(timeout = 5000)
  public void withoutHighThroughputDataPassesUnchanged() throws Exception {
    Sink sink = new Sink();
    HighThroughputExtractor hte = extractor(sink, false);
    byte[] pkt = {0x10, 0x00, (byte) 0xA0, 'x'};
    hte.consumeData(pkt, 0, pkt.length);
    // All four bytes arrive, including the 0x10 that would otherwise be read as flags.
    assertArrayEquals(pkt, sink.got.toByteArray());
  }
}
