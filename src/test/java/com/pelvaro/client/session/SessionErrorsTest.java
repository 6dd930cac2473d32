package com.pelvaro.client.session;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvaro.client.global.appValues;
import com.pelvaro.client.gui.DialogManager;
import com.pelvaro.client.gui.ExtendedKeyboardHandler;
import com.pelvaro.client.gui.ICACanvas;
import com.pelvaro.client.gui.ReceiverView;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.gui.StatusDisplay;
import com.pelvaro.client.gui.application.ICAApplication;
import com.pelvaro.client.io.hid.AndroidHidDispatcher;
import com.pelvaro.client.module.vd.lic.LicVirtualDriver;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.stubs.session.SessionServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Session error paths, close app (Alt+F4) and the CFLIC refusal handed to the UI handler. */
@RunWith(RobolectricTestRunner.class)
public class SessionErrorsTest {
    /**
     * Set only by altF4ReachesStandIn; tearDown hands it to SessionStandInTest.end whether or not
     * it was set.
     */
    private SessionServer server;
    private Engine engine;
    /**
     * One entry per dialog the session asked for, prefixed with its kind; the list may be written
     * from non-test threads.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * New session state values in the order they were reported.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        SessionStandInTest.end(engine, server);
    }

    /**
     * Records every error, exception and warning as text instead of showing it, and answers every
     * yes/no question with no.
     */
    private final DialogManager dialogs = new DialogManager() {
        public void showErrorDialog(String t, String m) { reports.add("error " + t + " " + m); }
        public void showExceptionDialog(Throwable r) { reports.add("exception " + r); }
        public void showExceptionDialog(Throwable r, boolean w) { reports.add("exception " + r + " warn=" + w); }
        public void showWarningDialog(String t, String m) { reports.add("warning " + t + " " + m); }
        public boolean showYesNoDialog(String t, String m) { return false; }
    };

    /** As launchConnection; returns what connect() threw. */
    private Throwable connect(String address, String... extra) throws Exception {
        // Feature flags and the resource bundle are loaded before the profile is built, and the
        // locale is configured from the profile afterwards.
        com.pelvaro.client.Platform.readFeatures();
        com.pelvaro.client.Localization.initResourceBundle();
        // A small 64 by 48, 8-bit display with encryption level 0; callers append more arguments
        // through extra.
        List<String> args = new java.util.ArrayList<>(List.of("-Address:" + address,
                "-DesiredHRes:64", "-DesiredVRes:48", "-DesiredColor:8", "-EncryptionLevel:0"));
        args.addAll(List.of(extra));
        ICAApplication profile = ICAApplication.createNewProfile(args.toArray(new String[0]));
        com.pelvaro.client.Localization.configureLocale(profile);
        engine = new Engine();
        engine.setProfile(profile);
        engine.setHandler(new Handler(Looper.getMainLooper()));
        engine.setContext(RuntimeEnvironment.getApplication());
        ICACanvas canvas = ICACanvas.getInstance(profile);
        // The canvas gets a surface view before it is handed to the Display.
        canvas.setSurfaceView(new ReceiverView(RuntimeEnvironment.getApplication(), null));
        engine.setDisplay(new Display("ICA Connection", canvas, dialogs, new Handler(Looper.getMainLooper()),
                RuntimeEnvironment.getApplication(), new StatusDisplay() {
                    public void notifySSL(boolean b) { }
                    public void notifyZL(boolean b) { }
                }));
        engine.setHIDDispatcher(new AndroidHidDispatcher());
        // Records only the new state value of each change.
        engine.addSessionStateListener(e -> states.add(e.getNew()));
        // Some failures are thrown synchronously by connect(), while others are reported later
        // through the dialogs and the listener; the thrown value is returned so callers can check
        // either path.
        try { engine.connect(); } catch (Throwable t) { return t; }
        return null;
    }

    private void expectFailure(String address, String cause) throws Exception {
        Throwable thrown = connect(address);
        // Polls for up to 20 seconds until at least one report exists and state 0 has been seen.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !(reports.size() > 0 && states.contains(0))) Thread.sleep(100);
        System.out.println(address + ": thrown=" + thrown + " reports=" + reports + " states=" + states);
        // The first report must name the expected exception class, and the session must have
        // entered state 1 first and later reached state 0.
        assertTrue("error reported", reports.get(0).contains(cause));
        assertTrue("state 1 then 0", states.get(0) == 1 && states.contains(0));
    }

    @Test(timeout = 60000)
    public void refusedConnection() throws Exception {
        // Takes a port from a server and closes it, leaving nothing to accept the connection.
        SessionServer closed = new SessionServer(0, false);
        int port = closed.getPort();
        closed.close();
        expectFailure("127.0.0.1:" + port, "ConnectException");
    }

    @Test(timeout = 60000)
    public void unknownHost() throws Exception {
        // Names under the reserved .invalid domain never resolve.
        expectFailure("nohost.invalid:1494", "UnknownHostException");
    }

    @Test(timeout = 60000)
    public void archiveWithoutDriversFailsAsStackError() throws Exception {
        // The archive list names no winstation or transport driver, so neither may load.
        Throwable thrown = connect("127.0.0.1:1494", "-archive:JICA-audioN.jar");
        System.out.println("archive: thrown=" + thrown + " states=" + states);
        // Unlike the network failures, this one is thrown from connect() itself as a
        // StackException, after state 1 was still entered.
        assertTrue("stack error: " + thrown, thrown instanceof StackException);
        assertTrue("state 1 then 0", states.get(0) == 1 && states.contains(0));
    }

    @Test(timeout = 60000)
    public void altF4ReachesStandIn() throws Exception {
        server = new SessionServer(0, false);
        server.start();
        SessionStandInTest.StandInSession s = new SessionStandInTest.StandInSession(server, 0);
        engine = s.engine;
        assertNotNull("connected", server.waitEvent("connected", 15000));
        // The red box pixel shows the session drew its first screen before keys are sent.
        assertEquals(0xFF0000, s.redBoxPixel());
        new ExtendedKeyboardHandler().sendAltF4(s.hid);
        StringBuilder keys = new StringBuilder();
        long end = System.currentTimeMillis() + 10000;
        int n = 0;
        // Packets arrive asynchronously, so each pass rescans everything received, keeps only
        // packets whose first byte is 0x3C, and stops once four are found or after 10 seconds.
        while (System.currentTimeMillis() < end) {
            keys.setLength(0); n = 0;
            for (byte[] c : server.received)
                if (c[0] == 0x3C) { n++; keys.append(SessionServer.toHex(c, 0, c.length)).append('|'); }
            if (n >= 4) break;
            Thread.sleep(100);
        }
        System.out.println("Alt+F4 packets " + keys);
        // Alt (8) down, F4 (14) down, F4 up, Alt up; flags 2/3 = special down/up.
        assertEquals("3C 03 00 02 08 00|3C 03 00 02 0E 00|3C 03 00 03 0E 00|3C 03 00 03 08 00|", keys.toString());
    }

    @Test
    public void licenceRefusalPostedToHandler() throws Exception {
        List<Message> posted = new CopyOnWriteArrayList<>();
        // The static handler is saved and restored in finally so other tests see the original.
        Handler saved = ReceiverViewActivity.mHandler;
        ReceiverViewActivity.mHandler = new Handler(Looper.getMainLooper()) {
            // Overriding sendMessageAtTime captures every send or post; Message.obtain(m) copies
            // the message because the original may be recycled, and nothing is actually queued.
            @Override public boolean sendMessageAtTime(Message m, long t) { posted.add(Message.obtain(m)); return true; }
        };
        try {
            byte[] text = "deny".getBytes("US-ASCII");
            // type 0, func 0, dataLen, ret 0, retCode32 2, text
            byte[] pkt = { 0, 0, 0, 0, (byte) text.length, 0, 0, 0, 2, 0, 0, 0, 'd', 'e', 'n', 'y' };
            VirtualStream vs = new VirtualStream(18, null, 256, false);
            // The stream is filled with the whole packet before processCommand reads it.
            vs.consumeData(pkt, 0, pkt.length);
            LicVirtualDriver lic = new LicVirtualDriver();
            // vStream is a private field of VirtualDriver and processCommand is private, so both
            // are reached by reflection.
            Field f = com.pelvaro.client.module.vd.VirtualDriver.class.getDeclaredField("vStream");
            f.setAccessible(true);
            f.set(lic, vs);
            Method m = LicVirtualDriver.class.getDeclaredMethod("processCommand");
            m.setAccessible(true);
            m.invoke(lic);
            // Exactly one message with what 2 must be posted, and the refusal code from the packet
            // must be stored in appValues.
            assertEquals(1, posted.size());
            assertEquals(2, posted.get(0).what);
            assertEquals("refusal code", 2, appValues.getID());
        } finally {
            ReceiverViewActivity.mHandler = saved;
            // appValues holds the ID globally, so it is reset for later tests.
            appValues.setID(0);
        }
    }
}
