/*
 * Builds a client session the way ReceiverViewActivity.launchConnection does and runs it against a
 * SessionServer on loopback. The test checks the handshake events in protocol order, then the
 * first drawn frame, then one keyboard and one mouse packet, then the logoff acknowledgement.
 * StandInSession does all the building and connecting; its public constructors, together with end
 * and DIALOGS, are shared with other tests. The server records events and client commands on its
 * own threads, so every check is a timed poll of what it has collected.
 */
package com.pelvaro.client.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelvaro.client.gui.DialogManager;
import com.pelvaro.client.gui.ICACanvas;
import com.pelvaro.client.gui.ReceiverView;
import com.pelvaro.client.gui.StatusDisplay;
import com.pelvaro.client.gui.application.ICAApplication;
import com.pelvaro.client.io.hid.AndroidHidDispatcher;
import com.pelvaro.stubs.session.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A session built as ReceiverViewActivity.launchConnection
 * builds it, run against the session stand-in on loopback. The stand-in's licence refusal is
 * switched off here: LicVirtualDriver posts it to ReceiverViewActivity's static handler, which
 * only exists with the activity (whose licence path ends in System.exit).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStandInTest {

    /**
     * Kept in fields, not locals, so that tearDown can still close them when an assertion fails
     * partway through.
     */
    private SessionServer server;
    private Engine engine;

    @After
    public void tearDown() {
        // Runs after every test, passed or failed; either field is still null if the test stopped
        // before setting it.
        end(engine, server);
    }

    /** Ends a test's session and stops its stand-in (either may be null). */
    public static void end(Engine engine, SessionServer server) {
        if (engine != null) {
            // Anything thrown while disconnecting is swallowed so that the server below is still
            // closed.
            try { engine.disconnect(); } catch (Throwable t) { }
        }
        if (server != null) server.close();
    }

    /**
     * Prints errors and warnings to standard output instead of showing them; showYesNoDialog
     * always answers no.
     */
    static final DialogManager DIALOGS = new DialogManager() {
        public void showErrorDialog(String title, String message) { System.out.println("error: " + title + " " + message); }
        public void showExceptionDialog(Throwable reason) { reason.printStackTrace(System.out); }
        public void showExceptionDialog(Throwable reason, boolean forceWarning) { reason.printStackTrace(System.out); }
        public void showWarningDialog(String title, String message) { System.out.println("warning: " + title + " " + message); }
        public boolean showYesNoDialog(String title, String message) { return false; }
    };

    /** A session built and connected as ReceiverViewActivity.launchConnection builds it. */
    public static final class StandInSession {
        public final Engine engine = new Engine();
        /**
         * Public so that tests can feed keys and mouse events into the session.
         */
        public final AndroidHidDispatcher hid = new AndroidHidDispatcher();
        public final ICACanvas canvas;

        public StandInSession(SessionServer server, int encryptionLevel) throws Exception {
            this(server, encryptionLevel, new String[0]);
        }

        /** As above, with extra "-Key:value" profile arguments (proxy settings, for example). */
        public StandInSession(SessionServer server, int encryptionLevel, String... extraArgs) throws Exception {
            this(server, encryptionLevel, DIALOGS, extraArgs);
        }

        /** As above, with the dialog manager that hears the session's errors. */
        public StandInSession(SessionServer server, int encryptionLevel, DialogManager dialogs, String... extraArgs) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // As launchConnection does first.
            com.pelvaro.client.Platform.readFeatures();
            com.pelvaro.client.Localization.initResourceBundle();
            // The session is 64x48, so a pixel's index in canvas.getPixels() is y * 64 + x, which
            // redBoxPixel relies on.
            String[] args = { "-Address:127.0.0.1:" + server.getPort(), "-DesiredHRes:64", "-DesiredVRes:48",
                    "-DesiredColor:8", "-EncryptionLevel:" + encryptionLevel };
            // copyOf lengthens the array with null slots at the end and arraycopy then fills them,
            // so extra arguments follow the defaults. For example, 5 defaults and 2 extras give
            // length 7, with the extras at indices 5 and 6.
            args = java.util.Arrays.copyOf(args, args.length + extraArgs.length);
            System.arraycopy(extraArgs, 0, args, args.length - extraArgs.length, extraArgs.length);
            ICAApplication profile = ICAApplication.createNewProfile(args);
            // Needs the profile, so it can only run after createNewProfile.
            com.pelvaro.client.Localization.configureLocale(profile);
            engine.setProfile(profile);
            engine.setHandler(new Handler(Looper.getMainLooper()));
            engine.setContext(context);
            canvas = ICACanvas.getInstance(profile);
            canvas.setPreferredSessionSize(64, 48);
            canvas.setSurfaceView(new ReceiverView(context, null));
            engine.setDisplay(new Display("ICA Connection", canvas, dialogs, new Handler(Looper.getMainLooper()),
                    context, new StatusDisplay() {
                        public void notifySSL(boolean b) { }
                        public void notifyZL(boolean b) { }
                    }));
            engine.setHIDDispatcher(hid);
            // Called only once profile, handler, context, display and HID dispatcher are all set,
            // in the launcher's order.
            engine.connect();
        }

        /** The stand-in's red box at (5,5), once the frame buffer has reached the canvas. */
        public int redBoxPixel() throws InterruptedException {
            // Polls every 100 ms for up to 15 s. It stops early only when a full 64x48 frame shows
            // red at index 5 * 64 + 5 = 325, with the alpha byte masked off.
            int[] px = null;
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                px = canvas.getPixels();
                if (px != null && px.length >= 64 * 48 && (px[5 * 64 + 5] & 0xFFFFFF) == 0xFF0000) break;
                Thread.sleep(100);
            }
            // Returns -1 if no full frame ever arrived; otherwise it returns the last pixel read,
            // even if it is not red, so the failing assertion shows what was drawn.
            return px == null || px.length < 64 * 48 ? -1 : px[5 * 64 + 5] & 0xFFFFFF;
        }
    }

    @Test(timeout = 60000)
    public void sessionAgainstStandIn() throws Exception {
        // Port 0 lets the system choose a free port; the client learns it through getPort.
        server = new SessionServer(0, false);
        server.start();
        StandInSession session = new StandInSession(server, 0);
        engine = session.engine;
        AndroidHidDispatcher hid = session.hid;

        assertNotNull("detect", server.waitEvent("detect", 15000));
        assertNotNull("init responses", server.waitEvent("init-responses", 15000));
        // twChannel is only set once the server has bound that channel, so a negative value means
        // the handshake went wrong.
        assertTrue("CTXTW bound", server.twChannel >= 0);
        assertNotNull("connected (04 00 00)", server.waitEvent("connected", 15000));

        // The graphics INIT ack 3A 05 00 15 <session> and the drawn pixels.
        assertNotNull("graphics init ack", waitCommand((byte) 0x3A, (byte) 0x15, 15000));
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());

        // Keyboard and mouse through the HID dispatcher.
        hid.unicodeKeyPressNonIme('a', SystemClock.uptimeMillis());
        // A null sub-command matches any 0x3C command.
        byte[] key = waitCommand((byte) 0x3C, null, 10000);
        assertNotNull("keyboard packet", key);
        // 0x61 is the character 'a' that was typed.
        assertEquals("3C 03 00 00 61 00", SessionServer.toHex(key, 0, key.length));
        System.out.println("key packet " + SessionServer.toHex(key, 0, key.length));
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 32, 24, 0);
        hid.mouseDown(ev, 0); // 0 = left, as ReceiverView's BUTTON_LEFT
        byte[] mouse = waitCommand((byte) 0x0D, null, 10000);
        assertNotNull("mouse packet", mouse);
        System.out.println("mouse packet " + SessionServer.toHex(mouse, 0, mouse.length));
        // (32,24) of a 64x48 session scales to 0x8000,0x8000; status 2 = left down.
        assertEquals("0D 00 80 00 80 02", SessionServer.toHex(mouse, 0, mouse.length));

        // TERMINATE (logoff) ends the session: the client acks 05 01 02.
        server.terminate();
        assertNotNull("terminate ack", server.waitEvent("terminated", 15000));
        // A short wait is enough because the "terminated" event has already arrived. If no ack is
        // found, ack is null and the next line fails the test.
        byte[] ack = waitCommand((byte) 0x05, null, 1000);
        assertEquals(2, ack[2]);
    }

    /**
     * Searches everything the server has received since the session began, not only what came
     * after the call. It returns the first command whose first byte is cmd and, when sub is given,
     * whose fourth byte equals it. The length check keeps index 3 in range.
     */
    private byte[] waitCommand(byte cmd, Byte sub, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (byte[] c : server.received) {
                if (c[0] == cmd && (sub == null || (c.length > 3 && c[3] == sub))) return c;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
