/*
 * Drives a ThinwireVirtualDriver from test bytes and reads back its pixels. The constructor pulls
 * the driver's private TwTwoDriver and GraphicsContext by reflection, puts a channel-9
 * VirtualStream into the driver's vStream field, and then wires the two-driver to that stream. run
 * queues bytes into the stream and calls processCommand until none remain. px and dump then read
 * the frame buffer that the commands drew into.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.thinwire.bitmap.FrameBuffer;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;

import java.lang.reflect.Field;

/** Feeds byte streams to ThinwireVirtualDriver.processCommand through its VirtualStream; reads the frame buffer. */
public final class TwHarness {
    final ThinwireVirtualDriver vd = new ThinwireVirtualDriver();
    final TwTwoDriver tw;
    final GraphicsContext ctx;
    final VirtualStream vs;

    TwHarness() throws Exception {
        tw = (TwTwoDriver) get(ThinwireVirtualDriver.class, vd, "twTwoDriver");
        ctx = (GraphicsContext) get(ThinwireVirtualDriver.class, vd, "context");
        ICA30WinstationDriver wd = new ICA30WinstationDriver();
        vs = new VirtualStream(9, wd, 65536, false);
        Field f = VirtualDriver.class.getDeclaredField("vStream");
        f.setAccessible(true);
        f.set(vd, vs);
        tw.initialize(vd, null);
        tw.setInputStream(vs);
        tw.setWinstationDriver(wd);
    }

    static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Hex bytes, spaces ignored. */
    public static byte[] hex(String s) {
        // Odd-length input drops its last digit, and a non-hex pair makes parseInt throw; for
        // example, "0A FF" gives {0x0A, (byte) 0xFF}, which is {10, -1}.
        s = s.replaceAll("\\s", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // The mask makes negative bytes print as two digits; for example, -1 gives "FF" rather
        // than a sign-extended value.
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    TwHarness run(byte[] data) throws Exception {
        vs.consumeData(data, 0, data.length);
        while (vs.available() > 0) vd.processCommand();
        return this;
    }

    TwHarness run(String hex) throws Exception { return run(hex(hex)); }

    FrameBuffer fb() throws Exception { return (FrameBuffer) get(GraphicsContext.class, ctx, "frameBuffer"); }

    int px(int x, int y) throws Exception {
        FrameBuffer fb = fb();
        // getLineSkip is the row stride, so (x, y) maps to y * stride + x, and coordinates are not
        // range-checked. The mask drops the top byte, so 0xFF123456 reads as 0x123456.
        return fb.getBasePixels()[y * fb.getLineSkip() + x] & 0xFFFFFF;
    }

    String dump(int x0, int y0, int w, int h) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int y = y0; y < y0 + h; y++) {
            // Each row prints left to right as six hex digits plus a space, followed by a newline;
            // for example, a 2x1 black-then-white area gives "000000 FFFFFF \n".
            for (int x = x0; x < x0 + w; x++) sb.append(String.format("%06X ", px(x, y)));
            sb.append('\n');
        }
        return sb.toString();
    }
}
