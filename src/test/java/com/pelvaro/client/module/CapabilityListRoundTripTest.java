/*
 * Round-trips a capability list through its wire form. The first test serialises four capabilities
 * with getWDBytes, parses the bytes back from an offset into a fresh CapabilityList, and compares
 * each entry by id. The second test parses a hand-built packet whose first entry has an id the
 * parser does not read.
 */
package com.pelvaro.client.module;

import static org.junit.Assert.*;

import com.pelvaro.client.capability.*;
import org.junit.Test;

public class CapabilityListRoundTripTest {
  @Test(timeout = 5000)
  public void listSurvivesWriteAndParse() {
    CapabilityList out = new CapabilityList();
    Capability[] caps = {new ReducerCap(ReducerCap.V3_MASK | ReducerCap.MARK2_MASK),
        new HighThroughputCap(1, 1460, 100), new SSLOverheadCap(37), new LongNameCap()};
    for (Capability c : caps) out.addCapability(c);
    byte[] wire = out.getWDBytes();
    // The three zero bytes placed before the wire image check that readWDCapabilityList starts at
    // the offset it is given, not at index 0.
    byte[] padded = new byte[wire.length + 3];
    System.arraycopy(wire, 0, padded, 3, wire.length);
    CapabilityList in = new CapabilityList();
    in.readWDCapabilityList(padded, 3);
    assertEquals(caps.length, in.size());
    for (Capability c : caps) {
      Capability back = in.getCapability(c.getID());
      assertNotNull("id " + c.getID(), back);
      assertTrue("id " + c.getID(), c.equals(back));
      assertArrayEquals(c.getBytes(), back.getBytes());
    }
    // With both the V3 and Mark2 mask bits set, the parsed reducer capability must report V3
    // expansion as its high reducer.
    assertEquals(Expander.V3_EXPANSION, ((ReducerCap) in.getCapability(Capability.CAPABILITY_REDUCERS_SUPPORTED)).getHighReducer());
    // Serialising the parsed list again must give the original bytes, so parsing drops nothing.
    assertArrayEquals(wire, in.getWDBytes());
  }

  @Test(timeout = 5000)
  public void unknownIdIsSkippedByItsLength() {
    // header: namespace 0, 2 entries, offset 4; entry 1: len 6, id 0x13 (max video, not parsed); entry 2: MTU flag
    byte[] pkt = {0, 2, 4, 0, 6, 0, 0x13, 0, 1, 2, 4, 0, 1, 0};
    CapabilityList in = new CapabilityList();
    in.readWDCapabilityList(pkt, 0);
    // Only the MTU entry is kept. If the unknown entry's length were not used to step over it, the
    // second entry would be read from the wrong bytes.
    assertEquals(1, in.size());
    assertNotNull(in.getCapability(Capability.CAPABILITY_MTU));
  }
}
