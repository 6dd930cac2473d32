package com.pelvaro.client.module.vd.twi;

import static com.pelvaro.client.module.vd.thinwire.TwHarness.hex;
import static org.junit.Assert.*;

import com.pelvaro.client.icaprofile.LightweightICAProfile;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TWI: init request/reply and logout on channel CTXTWI, driven through TWIVirtualDriver. */
@RunWith(RobolectricTestRunner.class)
public class TWIVirtualDriverTest {
    final TWIVirtualDriver vd = new TWIVirtualDriver();
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    VirtualStream vs;

    @Before
    public void setUp() throws Exception {
        vd.initialize(new LightweightICAProfile());
        vs = new VirtualStream(12, new ICA30WinstationDriver(), 8192, false) {
            @Override public void writeBytes(byte[] b, int o, int l) { sent.write(b, o, l); }
        };
        Field f = VirtualDriver.class.getDeclaredField("vStream");
        f.setAccessible(true);
        f.set(vd, vs);
    }

    Object processor() throws Exception {
        Field f = TWIVirtualDriver.class.getDeclaredField("processor");
        f.setAccessible(true);
        return f.get(vd);
    }

    String run(String in) throws Exception {
        sent.reset();
        byte[] b = hex(in);
        vs.consumeData(b, 0, b.length);
        while (vs.available() > 0) vd.processCommand();
        return hex(sent.toByteArray());
    }

    /** START: host type, 5 bytes, u16, xRes, yRes, 1 byte, host agent flags (17 bytes). */
    static String start(int flags) {
        return "01 1100 05 0000000000 0000 0004 0003 00" + String.format("%02X000000", flags);
    }

    @Test(timeout = 20000)
    public void initRequestGetsReplyAndLogoutIsSent() throws Exception {
        // host not ZL-capable: reply START, len 8, client version 3, protocol 2, ZLC disabled, flags NO_TWI|ZLC
        assertEquals("0108000003020103000000", run(start(0)));
        assertEquals(5, ((TWIProcessor) processor()).getHostType());
        sent.reset();
        vd.logoutRequest();
        assertEquals("330000", hex(sent.toByteArray()));
    }

    @Test(timeout = 20000)
    public void zlCapableHostAndSkippedPackets() throws Exception {
        // an unhandled packet's payload is skipped, so the START after it is read in step
        assertEquals("0108000003020003000000", run("0A 0300 AABBCC" + start(1)));
        assertEquals(0, vs.available());
    }
}
