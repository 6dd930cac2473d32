/*
 * Creates a LYGAVirtualDriver, checks that the constructor registers it in the static s_lygaVD,
 * and injects a VirtualStream that records writes. It then checks the exact bytes that homePage,
 * forward and backward send, and that processCommand leaves server input untouched.
 */
package com.pelvaro.client.module.vd.lyga;

import static com.pelvaro.client.module.vd.thinwire.TwHarness.hex;
import static org.junit.Assert.*;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LYGA: browser operator frames the driver sends on LYGAPRO; incoming data is left unread. */
@RunWith(RobolectricTestRunner.class)
public class LYGAVirtualDriverTest {
    @Test(timeout = 20000)
    public void sendsHomeForwardBackwardAndIgnoresInput() throws Exception {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        VirtualStream vs = new VirtualStream(20, new ICA30WinstationDriver(), 131072, true) {
            @Override public void writeBytes(byte[] b, int o, int l) { sent.write(b, o, l); }
        };
        LYGAVirtualDriver vd = new LYGAVirtualDriver();
        // s_lygaVD is static, so the constructor's registration is visible without any reference
        // to vd.
        assertSame(vd, LYGAVirtualDriver.s_lygaVD);
        Field f = VirtualDriver.class.getDeclaredField("vStream");
        f.setAccessible(true);
        f.set(vd, vs);

        vd.homePage();
        // Each call writes one 12-byte frame; the three frames differ only in bytes 5 to 7.
        assertEquals("72" + "51000000" + "0100" + "03" + "00000000", hex(sent.toByteArray()));
        sent.reset();
        vd.forward();
        vd.backward();
        assertEquals("7251000000020001000000007251000000030001" + "00000000", hex(sent.toByteArray()));

        // a command from the server: processCommand reads nothing and sends nothing
        vs.consumeData(new byte[] {0x51, 1}, 0, 2);
        vd.processCommand();
        // Both bytes are still available, so processCommand neither read nor skipped them.
        assertEquals(2, vs.available());
    }
}
