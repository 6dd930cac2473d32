package com.pelvaro.client.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelvaro.client.session.Engine;
import com.pelvaro.client.session.SessionStandInTest.StandInSession;
import com.pelvaro.client.session.SessionStandInTest;
import com.pelvaro.stubs.session.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Compression in sessions: the server picks the compression in INIT_CONNECT; the stand-in compresses
 * what it sends and expands what it receives with the same algorithms.
 */
@RunWith(RobolectricTestRunner.class)
public class CompressionSessionTest {

    private SessionServer server;
    private Engine engine;

    @After
    public void tearDown() {
        SessionStandInTest.end(engine, server);
    }

    @Test(timeout = 60000)
    public void mark2SessionDrawsAndTakesInput() throws Exception {
        // Level 6: the client offers Mark2 (expander level 2) without capabilities.
        StandInSession session = run(new SessionServer(0, false, 0, 6, 2), 2);
        terminate(session);
    }

    @Test(timeout = 60000)
    public void v3SessionDrawsAndTakesInput() throws Exception {
        // V3 needs the reducer capability: init level 7.
        StandInSession session = run(new SessionServer(0, false, 0, 7, 3), 3);
        terminate(session);
    }

    @Test(timeout = 60000)
    public void withoutV3ProtocolTheClientOffersMark2Only() throws Exception {
        // The host asks for V3; the client's reducer capability drops V3 and V4 (mask 2).
        StandInSession session = run(new SessionServer(0, false, 0, 7, 3), 2, "-V3Protocol:Off");
        assertEquals("06 00 02 00 02 00", hex(server.clientCapabilities.get(2)));
        assertEquals(2, server.clientExpanderLevel);
    }

    @Test(timeout = 60000)
    public void aRepeatedScreenIsDrawnFromTheMark2History() throws Exception {
        StandInSession session = run(new SessionServer(0, false, 0, 6, 2), 2);
        // The same screen with a blue box: most of it now comes as matches into the last packet.
        byte[] blue = SessionServer.SCREEN.clone();
        assertEquals("the box's colour", (byte) 0xFF, blue[18 + 1]);
        blue[19] = 0; blue[21] = (byte) 0xFF;
        server.sendVirtual(server.twChannel, blue);
        int px = -1;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            int[] p = session.canvas.getPixels();
            px = p[5 * 64 + 5] & 0xFFFFFF;
            if (px == 0x0000FF) break;
        }
        assertEquals("blue box at (5,5)", 0x0000FF, px);
    }

    private StandInSession run(SessionServer s, int level, String... args) throws Exception {
        server = s;
        server.start();
        StandInSession session = new StandInSession(server, 0, args);
        engine = session.engine;
        assertNotNull("connected (04 00 00)", server.waitEvent("connected", 15000));
        assertEquals("compression in INIT_CONNECT", level, server.compressionLevel);
        // Server to client: the compressed screen is expanded and drawn.
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());
        // Client to server: key and mouse packets arrive whole.
        session.hid.unicodeKeyPressNonIme('a', SystemClock.uptimeMillis());
        assertEquals("3C 03 00 00 61 00", hex(waitCommand((byte) 0x3C, 10000)));
        long t = SystemClock.uptimeMillis();
        session.hid.mouseDown(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 32, 24, 0), 0);
        assertEquals("0D 00 80 00 80 02", hex(waitCommand((byte) 0x0D, 10000)));
        return session;
    }

    private void terminate(StandInSession session) throws Exception {
        server.terminate();
        assertNotNull("terminate ack", server.waitEvent("terminated", 15000));
    }

    static String hex(byte[] b) {
        return b == null ? null : SessionServer.toHex(b, 0, b.length);
    }

    private byte[] waitCommand(byte cmd, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (byte[] c : server.received) if (c[0] == cmd) return c;
            Thread.sleep(50);
        }
        return null;
    }
}
