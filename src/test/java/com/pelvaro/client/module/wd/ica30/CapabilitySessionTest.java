package com.pelvaro.client.module.wd.ica30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelvaro.client.module.wd.AbstractZLDriver;
import com.pelvaro.client.module.wd.PingListener;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.session.Engine;
import com.pelvaro.client.session.ICAStack;
import com.pelvaro.client.session.SessionStandInTest.StandInSession;
import com.pelvaro.client.session.SessionStandInTest;
import com.pelvaro.stubs.session.SessionServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sessions at init levels above 6: the host capability list, the client's answering list, the
 * IntelliMouse wheel and channel-monitor pings, against the session stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilitySessionTest {

    /**
     * Set by start, or directly in levelBelow6IsRefused, so tearDown can end whatever the test
     * raised.
     */
    private SessionServer server;
    private Engine engine;

    @After
    public void tearDown() {
        SessionStandInTest.end(engine, server);
    }

    /**
     * Waits up to 15 s for the connected event, so a session that never connects fails here rather
     * than in a later capability assertion.
     */
    private StandInSession start(SessionServer s) throws Exception {
        // Stored before starting so tearDown still ends the server if starting or connecting
        // throws.
        server = s;
        server.start();
        StandInSession session = new StandInSession(server, 0);
        engine = session.engine;
        assertNotNull("connected (04 00 00)", server.waitEvent("connected", 15000));
        return session;
    }

    @Test(timeout = 60000)
    public void level7AnswersTheCapabilityList() throws Exception {
        StandInSession session = start(new SessionServer(0, false, 0, 7, 0));
        // Only what both sides have comes back, built from the client's values.
        assertEquals("reducers: client 2|4|8 & host 2|4", "06 00 02 00 06 00", hex(server.clientCapabilities.get(2)));
        assertEquals("wheel", "06 00 04 00 01 00", hex(server.clientCapabilities.get(4)));
        assertEquals("channel monitoring: delay 20, flags on+feedback, 150/250 ms",
                "10 00 06 00 01 00 14 00 06 00 00 00 96 00 FA 00", hex(server.clientCapabilities.get(6)));
        assertEquals("high throughput: both bits, the host's packet length",
                "0C 00 10 00 03 00 00 00 B4 05 00 00", hex(server.clientCapabilities.get(16)));
        assertEquals("long names", "04 00 09 00", hex(server.clientCapabilities.get(9)));
        assertTrue("TS licensing info added to the WD's list", server.clientCapabilities.containsKey(0x16));
        // Five ids are checked above (2, 4, 6, 16, 9) and 0x16 makes six, so any further entry
        // fails here.
        assertEquals("nothing the host did not offer, but TS licensing", 6, server.clientCapabilities.size());
        assertEquals("V3 is the highest reducer both have", 3, server.clientExpanderLevel);
        assertTrue("high-throughput framing agreed", server.highThroughput);
        // The session runs with the flags byte both ways.
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());
        // Typing after the first frame shows input reaches the host; waitCommand returns the first
        // received packet whose opening byte is 0x3C.
        session.hid.unicodeKeyPressNonIme('a', SystemClock.uptimeMillis());
        assertEquals("3C 03 00 00 61 00", hex(waitCommand((byte) 0x3C, 10000)));
    }

    @Test(timeout = 60000)
    public void wheelReachesTheServerWithIntelliMouse() throws Exception {
        StandInSession session = start(new SessionServer(0, false, 0, 7, 0));
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());
        long t = SystemClock.uptimeMillis();
        // The move is sent before the wheel so the wheel step has a last pointer position to use.
        MotionEvent ev = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 32, 24, 0);
        session.hid.mouseMoved(ev);
        // A scroll of 30 at 100% zoom is one wheel step of -60 at the last pointer position.
        session.hid.mouseWheelMoved(ev, 30f, 100);
        assertEquals("3D 08 08 00 80 00 80 20 C4 FF", hex(waitCommand((byte) 0x3D, 10000)));
    }

    @Test(timeout = 60000)
    public void channelMonitorPingsAreAnswered() throws Exception {
        StandInSession session = start(new SessionServer(0, false, 0, 7, 0));
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());
        // The host asks: the client answers 3F 01 02.
        server.ping();
        assertNotNull("client's ping response", server.waitEvent("ping-response", 10000));
        // The client asks (with each mouse packet) and hears the host's answer.
        LinkedBlockingQueue<WinstationDriver> heard = new LinkedBlockingQueue<>();
        // The listener goes in before the mouse move, so the request that move carries already has
        // someone to report the answer to.
        wd().sendPingRequest(new PingListener() {
            public void pingReceived(WinstationDriver w) { heard.add(w); }
        });
        long t = SystemClock.uptimeMillis();
        session.hid.mouseMoved(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
        byte[] request = null;
        // Polls every 50 ms for up to 10 s for a received packet whose first byte is 0x3F and
        // third byte 1. The reply 3F 01 02 sent earlier has 2 there and is skipped. request stays
        // null on timeout.
        for (long end = System.currentTimeMillis() + 10000; request == null && System.currentTimeMillis() < end; Thread.sleep(50))
            for (byte[] c : server.received) if (c[0] == 0x3F && c[2] == 1) request = c;
        assertEquals("ping request: type 1, last and average latency", "3F 09 01 00 00 00 00 00 00 00 00", hex(request));
        // heard holds the driver passed to the listener; poll returns null if no answer arrives
        // within 10 s.
        assertNotNull("the client heard the answer", heard.poll(10, TimeUnit.SECONDS));
    }

    /**
     * The host's thresholds (300/1000 ms) steer the ZL mouse feedback: a latency between them
     * changes nothing, above the upper one turns it on, back between them leaves it on.
     */
    @Test(timeout = 60000)
    public void latencyBetweenTheThresholdsLeavesMouseFeedbackAlone() throws Exception {
        SessionServer s = new SessionServer(0, false, 0, 7, 0);
        // Replaces the host's entry at position 2 of its capability list with one carrying
        // thresholds 300 and 1000 ms, before start runs the server, so the client meets it during
        // init.
        s.hostCapabilities.set(2, SessionServer.channelMonitorCapability(20, 300, 1000));
        StandInSession session = start(s);
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());
        WinstationDriver wd = wd();
        List<Boolean> feedback = new CopyOnWriteArrayList<>();
        wd.registerZLVirtualDriver(new AbstractZLDriver() {
            public void setZLMode(boolean on) { }
            public void setMouseFeedback(boolean on) { feedback.add(on); }
        });
        LinkedBlockingQueue<WinstationDriver> heard = new LinkedBlockingQueue<>();
        wd.sendPingRequest(new PingListener() {
            public void pingReceived(WinstationDriver w) { heard.add(w); }
        });
        // One ping per delay: 600 lies between 300 and 1000, 1500 is above 1000, then 600 falls
        // between them again.
        int[] delays = { 600, 1500, 600 };
        for (int i = 0; i < delays.length; i++) {
            // Set before the move that sends the ping, so that round trip is measured with this
            // delay.
            server.pingDelayMs = delays[i];
            long t = SystemClock.uptimeMillis();
            session.hid.mouseMoved(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + i, 10, 0));
            // Waiting for this round's answer before the next delay is set keeps one delay per
            // measured ping.
            assertNotNull("ping " + i + " measured", heard.poll(10, TimeUnit.SECONDS));
            // Checked only after the first ping, before any latency has passed the upper
            // threshold.
            if (i == 0) assertFalse("600 ms is below the upper threshold", feedback.contains(true));
        }
        assertTrue("over 1000 ms turns the feedback on", feedback.contains(true));
        assertEquals("back between the thresholds it stays on", Boolean.TRUE, feedback.get(feedback.size() - 1));
    }

    @Test(timeout = 60000)
    public void levelBelow6IsRefused() throws Exception {
        server = new SessionServer(0, false, 0, 5, 0);
        server.start();
        // The start helper is not used because it requires the connected event; this test waits
        // for detect and then closed instead.
        engine = new StandInSession(server, 0).engine;
        assertNotNull("detect", server.waitEvent("detect", 15000));
        assertNotNull("the client hangs up", server.waitEvent("closed", 15000));
        assertEquals("no init responses: no channel bound", -1, server.twChannel);
    }

    private WinstationDriver wd() throws Exception {
        // Engine keeps its ICAStack in a private field named stack, read through reflection;
        // renaming that field breaks every test that calls wd.
        Field f = Engine.class.getDeclaredField("stack");
        f.setAccessible(true);
        return ((ICAStack) f.get(engine)).getWinstationDriver();
    }

    static String hex(byte[] b) {
        // Passes null through, so a timed-out waitCommand shows up in assertEquals as an expected
        // value against null.
        return b == null ? null : SessionServer.toHex(b, 0, b.length);
    }

    byte[] waitCommand(byte cmd, long ms) throws InterruptedException {
        // Rescans all received packets every 50 ms until the deadline, returning the first whose
        // opening byte is cmd, or null if none arrives.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (byte[] c : server.received) if (c[0] == cmd) return c;
            Thread.sleep(50);
        }
        return null;
    }
}
