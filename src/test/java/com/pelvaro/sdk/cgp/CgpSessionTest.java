package com.pelvaro.sdk.cgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.pelvaro.client.gui.DialogManager;
import com.pelvaro.client.session.SessionStandInTest.StandInSession;
import com.pelvaro.stubs.cgp.CgpFront;
import com.pelvaro.stubs.session.SessionServer;

import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Session reliability: sessions through the CGP front (stubs) to the session stand-in,
 * both on loopback. CGPAddress names the front (host:port), Address the session server; the
 * client asks the front for "127.0.0.1:<Address port>".
 */
@RunWith(RobolectricTestRunner.class)
public class CgpSessionTest {

    private SessionServer server;
    private CgpFront front;
    private StandInSession session;

    /** What the session shows in its error and warning dialogs. */
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final DialogManager dialogs = new DialogManager() {
        public void showErrorDialog(String title, String message) { errors.add(new Exception(title + ": " + message)); }
        public void showExceptionDialog(Throwable reason) { errors.add(reason); }
        public void showExceptionDialog(Throwable reason, boolean forceWarning) { errors.add(reason); }
        public void showWarningDialog(String title, String message) { errors.add(new Exception(title + ": " + message)); }
        public boolean showYesNoDialog(String title, String message) { return false; }
    };

    @After
    public void tearDown() throws Exception {
        if (session != null) try { session.engine.disconnect(); } catch (Throwable t) { }
        if (front != null) front.close();
        if (server != null) server.close();
    }

    private void start(int ttl, String ticket) throws Exception {
        server = new SessionServer(0, false);
        server.start();
        front = new CgpFront(0, ttl, ticket);
        front.start();
    }

    private StandInSession connect(String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "-CGPAddress:127.0.0.1:" + front.getPort();
        System.arraycopy(args, 0, all, 1, args.length);
        session = new StandInSession(server, 0, dialogs, all);
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());
        return session;
    }

    private byte[] waitCommand(byte cmd, int from, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (int i = from; i < server.received.size(); i++) {
                byte[] c = server.received.get(i);
                if (c[0] == cmd) return c;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private byte[] typeAndWait(char c) throws InterruptedException {
        int from = server.received.size();
        session.hid.unicodeKeyPressNonIme(c, SystemClock.uptimeMillis());
        return waitCommand((byte) 0x3C, from, 10000);
    }

    private void waitSessionState(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (session.engine.getSessionState() != state && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("session state", state, session.engine.getSessionState());
    }

    private static String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test(timeout = 60000)
    public void sessionRunsOverCgp() throws Exception {
        start(180, null);
        connect();
        String bound = front.waitEvent("bound", 1000);
        assertTrue(bound, bound != null && bound.endsWith("TcpProxyService reliable"));
        assertEquals("opened 127.0.0.1:" + server.getPort() + " protocol 3 channel 0 realtime",
                front.waitEvent("opened", 1000));

        byte[] key = typeAndWait('a');
        assertNotNull("keyboard packet through the front", key);
        assertEquals("3C 03 00 00 61 00", SessionServer.toHex(key, 0, key.length));
    }

    /**
     * The front drops the lower connection (TCP reset) and keeps the session; the server draws
     * while it is down and a key is typed. The client reconnects, resumes with the reconnect
     * ticket and the security ticket the front gave it, both sides replay what the other lacks,
     * and the session goes on.
     */
    @Test(timeout = 60000)
    public void droppedLowerConnectionResumesAndTheSessionGoesOn() throws Exception {
        start(180, "127.0.0.1");
        connect("-CGPSecurityTicket:on", "-SessionReliabilityTTL:20");
        assertTrue(front.waitEvent("bound", 1000).endsWith("reliable ticketed"));

        front.dropLower();
        byte[] green = SessionServer.SCREEN.clone();
        assertEquals("the stand-in's fill command", (byte) 0x9F, green[18]);
        green[19] = 0;
        green[20] = (byte) 0xFF;
        server.sendVirtual(server.twChannel, green);
        int from = server.received.size();
        session.hid.unicodeKeyPressNonIme('b', SystemClock.uptimeMillis());

        String resumed = front.waitEvent("resumed", 15000);
        assertNotNull("resumed", resumed);
        byte[] key = waitCommand((byte) 0x3C, from, 10000);
        assertNotNull("key typed during the outage", key);
        assertEquals("3C 03 00 00 62 00", SessionServer.toHex(key, 0, key.length));
        long end = System.currentTimeMillis() + 10000;
        int px = 0;
        while (System.currentTimeMillis() < end && (px = session.canvas.getPixels()[5 * 64 + 5] & 0xFFFFFF) != 0x00FF00) Thread.sleep(100);
        assertEquals("screen sent during the outage drawn after the resume", 0x00FF00, px);
        assertEquals("The session has been restored.", latestToast());

        key = typeAndWait('c');
        assertNotNull("key after the resume", key);
        assertEquals("3C 03 00 00 63 00", SessionServer.toHex(key, 0, key.length));
        assertTrue("no error shown: " + errors, errors.isEmpty());
    }

    /** A logoff over CGP closes the tunnel: channel close and finish reach the front, no warning. */
    @Test(timeout = 60000)
    public void logoffFinishesTheTunnel() throws Exception {
        start(180, null);
        connect();
        server.terminate();
        assertNotNull("terminate ack", server.waitEvent("terminated", 15000));
        assertNotNull("channel closed", front.waitEvent("channel 0 closed by the client", 15000));
        assertNotNull("finish request", front.waitEvent("finished", 15000));
        waitSessionState(0, 15000);
        assertTrue("no warning at the end: " + errors, errors.isEmpty());
    }

    /** The front keeps nothing (TTL 0): the resume is refused and the session ends with its error. */
    @Test(timeout = 60000)
    public void refusedResumeEndsTheSession() throws Exception {
        start(0, null);
        connect();
        front.dropLower();
        assertNotNull(front.waitEvent("refused unknown or expired reconnect ticket", 15000));
        waitSessionState(0, 15000);
        assertEquals("The session could not be restored.", latestToast());
        assertEquals("Server dropped connection", errors.get(0).getMessage());
    }

    /** No lower connection within SessionReliabilityTTL: the loss itself ends the session. */
    @Test(timeout = 60000)
    public void noConnectionWithinTheTtlEndsTheSession() throws Exception {
        start(180, null);
        connect("-SessionReliabilityTTL:2", "-TransportReconnectEnabled:off");
        long t0 = System.currentTimeMillis();
        front.stopListening();
        front.dropLower();
        waitSessionState(0, 15000);
        long took = System.currentTimeMillis() - t0;
        assertTrue("gave up after the TTL, took " + took + " ms", took >= 2000 && took < 6000);
        assertEquals("The session could not be restored.", latestToast());
        assertTrue("the loss is the error: " + errors, errors.get(0) instanceof SocketException);
    }

    /** Closing the session while the client is still trying to restore it ends it at once. */
    @Test(timeout = 60000)
    public void disconnectDuringTheOutageEndsTheSession() throws Exception {
        start(180, null);
        connect("-SessionReliabilityTTL:60");
        front.stopListening();
        front.dropLower();
        long end = System.currentTimeMillis() + 10000;
        while (!"Network problem. Trying to restore the session…".equals(latestToast())
                && System.currentTimeMillis() < end) Thread.sleep(50);
        long t0 = System.currentTimeMillis();
        session.engine.disconnect();
        waitSessionState(0, 10000);
        long took = System.currentTimeMillis() - t0;
        assertTrue("closed within seconds, took " + took + " ms", took < 3000);
    }

    /** The front refuses the client's security ticket; the chain's other choice, direct, is taken. */
    @Test(timeout = 60000)
    public void refusedSecurityTicketFallsBackToDirect() throws Exception {
        start(180, "another ticket");
        connect("-CGPSecurityTicket:on");
        assertEquals("refused bad security ticket '127.0.0.1'", front.waitEvent("refused", 1000));
        assertNull("no channel through the front", front.waitEvent("opened", 500));
        assertNotNull("key reaches the server directly", typeAndWait('d'));
    }

    /**
     * The lower connection ends with a plain TCP close and no CGP finish (what a proxy between
     * client and front does when its own link breaks, and what the client's reader sees of a reset
     * that a write on another thread collected first): a loss, so the client resumes.
     */
    @Test(timeout = 60000)
    public void lowerClosedWithoutFinishResumes() throws Exception {
        start(180, null);
        connect();
        front.closeLower();
        assertNotNull("resumed", front.waitEvent("resumed", 15000));
        assertNotNull("key after the resume", typeAndWait('e'));
        assertTrue("no error shown: " + errors, errors.isEmpty());
    }

    /**
     * A link that drops again right after a resume. The front replays six packets and closes at
     * once; the client has answered them with a NOP (more than five unacknowledged) that the front
     * never gets, so the client sends it again after the next resume. That copy must still be a
     * counted packet, or the two sides' packet numbers part and a later resume replays input the
     * server already has.
     */
    @Test(timeout = 60000)
    public void resentPacketsKeepTheirNumbersAcrossResumes() throws Exception {
        start(180, null);
        connect();
        front.dropLower();
        for (int i = 0; i < 6; i++) {
            server.sendVirtual(server.twChannel, SessionServer.SCREEN);
            Thread.sleep(50);
        }
        front.closeAfterNextResume();
        String first = front.waitEvent("resumed", 15000);
        assertNotNull("first resume", first);
        int replayed = Integer.parseInt(first.replaceAll(".*replayed (\\d+),.*", "$1"));
        assertTrue("six packets or more in one answer: " + first, replayed >= 6);
        assertNotNull("second resume", front.waitEvent("resumed", 15000));
        assertNotNull("key after the second resume", typeAndWait('f'));

        front.dropLower();
        assertNotNull("third resume", front.waitEvent("resumed", 15000));
        assertNotNull("key after the third resume", typeAndWait('g'));
        int fs = 0;
        for (byte[] c : server.received) {
            if (c[0] == 0x3C && c.length == 6 && c[4] == 'f') fs++;
        }
        assertEquals("'f' down and up, each once", 2, fs);
    }
}
