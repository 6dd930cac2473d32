package com.pelvaro.client.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.session.SessionStandInTest.StandInSession;
import com.pelvaro.stubs.session.SessionServer;

import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ReceiverView zoom, tap and scroll mode against the session stand-in (64x48 session, 64x48 view). */
@RunWith(RobolectricTestRunner.class)
public class ReceiverViewTest {
    private SessionServer server;
    private StandInSession session;

    @After
    public void tearDown() {
        // Disconnect failures are swallowed so that the server still gets closed afterwards.
        if (session != null) try { session.engine.disconnect(); } catch (Throwable t) { }
        if (server != null) server.close();
    }

    private ReceiverView start() throws Exception {
        server = new SessionServer(0, false);
        server.start();
        session = new StandInSession(server, 0);
        assertNotNull("connected", server.waitEvent("connected", 15000));
        // Attached to a window (a plain Activity), as View.post only runs for attached views.
        android.app.Activity a = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.widget.FrameLayout frame = new android.widget.FrameLayout(a);
        ReceiverView rv = new ReceiverView(a, null);
        frame.addView(rv, new android.widget.FrameLayout.LayoutParams(64, 48));
        a.setContentView(frame);
        rv.setHid(session.hid);
        rv.setIcaCanvas(session.canvas);
        session.canvas.setSurfaceView(rv);
        // A host size equal to the view's size makes the fit scale exactly 1, which the assertion
        // below checks and which zooming out treats as its floor.
        rv.hostSizeChanged(new CtxDimension(64, 48));
        // Runs the posted layout and sizing work on the paused main looper before size and scale
        // are checked.
        idle(10);
        assertEquals(64, rv.getWidth());
        assertEquals(1.0f, f(rv, "m_scale"), 1e-4);
        return rv;
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Reads a private float field by name, so renaming the field makes the tests fail with
     * NoSuchFieldException.
     */
    private static float f(ReceiverView rv, String name) throws Exception {
        java.lang.reflect.Field fl = ReceiverView.class.getDeclaredField(name);
        fl.setAccessible(true);
        return fl.getFloat(rv);
    }

    private static void touch(ReceiverView rv, long down, int action, float x, float y) {
        // All events of one gesture share the down time passed in, while each event's own time is
        // the current uptime.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        rv.onTouchEvent(e);
        e.recycle();
    }

    /**
     * Polls the recorded client packets every 50 ms and returns the first, in arrival order, whose
     * hex starts with the prefix, or null once the time is up.
     */
    private byte[] waitPacket(String hex, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (byte[] c : server.received) if (SessionServer.toHex(c, 0, c.length).startsWith(hex)) return c;
            Thread.sleep(50);
        }
        return null;
    }

    @Test(timeout = 60000)
    public void zoomIsBounded() throws Exception {
        ReceiverView rv = start();
        assertTrue(rv.zoomIn());
        assertEquals(1.25f, f(rv, "m_scale"), 1e-4);
        // Each step multiplies by 1.25: 1.25^6 is about 3.81, and the seventh step, about 4.77, is
        // clamped to 4.
        for (int i = 0; i < 20; i++) rv.zoomIn();
        assertEquals("max 4x", 4.0f, f(rv, "m_scale"), 1e-4);
        assertFalse(rv.zoomIn());
        // Zooming out divides by 1.25, so 4 becomes 3.2, and repeated steps stop at the fit scale
        // of 1.
        assertTrue(rv.zoomOut());
        assertEquals(3.2f, f(rv, "m_scale"), 1e-4);
        for (int i = 0; i < 20; i++) rv.zoomOut();
        assertEquals("min = fit (1x)", 1.0f, f(rv, "m_scale"), 1e-4);
        assertFalse(rv.zoomOut());
    }

    @Test(timeout = 60000)
    public void tapAtZoom2SendsSessionCoordinates() throws Exception {
        ReceiverView rv = start();
        rv.zoomOut(); // stays at 1
        // The scale goes 1.25, 1.5625, about 1.95, then about 2.44, where the loop stops; the
        // scroll offsets must then be positive, as asserted next.
        for (int i = 0; i < 20 && f(rv, "m_scale") < 2f; i++) rv.zoomIn();
        float s = f(rv, "m_scale"), sx = f(rv, "m_scrollX"), sy = f(rv, "m_scrollY");
        assertTrue(s > 1f && sx > 0 && sy > 0);
        long t = SystemClock.uptimeMillis();
        touch(rv, t, MotionEvent.ACTION_DOWN, 10, 10);
        touch(rv, t, MotionEvent.ACTION_UP, 10, 10);
        idle(500); // single tap confirmed after the double-tap timeout
        // The HID path truncates to whole session pixels, then scales to 0..65535.
        int x = (int) ((10 + sx) / s) * 65536 / 64, y = (int) ((10 + sy) / s) * 65536 / 48;
        // The cast truncates the tapped view point to a whole session pixel, which integer math
        // then scales by 1024 units across and 65536/48 down, so session y 10 gives 13653.
        byte[] down = waitPacket("0D", 5000);
        assertNotNull("mouse packet", down);
        byte[] m = null;
        // Keeps the last mouse packet whose status byte has bit 2 set, the left press, passing
        // over move-only packets.
        for (byte[] c : server.received) if (c[0] == 0x0D && (c[5] & 2) != 0) m = c;
        assertNotNull("left down", m);
        // Coordinates are 16-bit little-endian, with bytes 1-2 holding x and bytes 3-4 holding y.
        int px = (m[1] & 0xff) | (m[2] & 0xff) << 8, py = (m[3] & 0xff) | (m[4] & 0xff) << 8;
        assertEquals(x, px);
        assertEquals(y, py);
    }

    @Test(timeout = 60000)
    public void scrollModeDragDoesNotPan() throws Exception {
        ReceiverView rv = start();
        // Three steps give a scale of about 1.95, leaving scroll range that a drag could pan
        // through.
        rv.zoomIn(); rv.zoomIn(); rv.zoomIn();
        float sx = f(rv, "m_scrollX"), sy = f(rv, "m_scrollY");
        rv.setScrollMode(true);
        long t = SystemClock.uptimeMillis();
        // The finger drags 180 px upward, well past the top of the 48 px view.
        touch(rv, t, MotionEvent.ACTION_DOWN, 30, 40);
        touch(rv, t, MotionEvent.ACTION_MOVE, 30, 20);
        touch(rv, t, MotionEvent.ACTION_MOVE, 30, -60);
        touch(rv, t, MotionEvent.ACTION_MOVE, 30, -140);
        touch(rv, t, MotionEvent.ACTION_UP, 30, -140);
        idle(500);
        assertEquals("no pan", sx, f(rv, "m_scrollX"), 1e-4);
        assertEquals("no pan", sy, f(rv, "m_scrollY"), 1e-4);
        // The first mouse packet must be a plain move with status 1, not a click.
        byte[] m = waitPacket("0D", 5000);
        assertNotNull("pointer moved under the finger", m);
        assertEquals("move status", 1, m[5]);
        // The extra wait lets any late wheel or click packets arrive before the final scan.
        Thread.sleep(500);
        // Wheel steps need IntelliMouseCap, which the stand-in does not offer: no 3D is sent.
        for (byte[] c : server.received) assertTrue("no wheel/click", c[0] != 0x3D && (c[0] != 0x0D || c[5] == 1));
    }
}
