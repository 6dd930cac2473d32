/*
 * Tests the XMCG channel by feeding hex commands to an XMCGVirtualDriver and comparing the bytes
 * it writes back. setUp injects a channel-19 VirtualStream whose writeBytes records into sent. It
 * also swaps a TestRva in as the static ReceiverViewActivity.rva, and tearDown puts the previous
 * one back. TestRva answers the driver's callbacks: it serves the shadow's last GPS fix, counts
 * photo saves and records activity starts. run drains the stream and then idles the main Looper,
 * so that work the driver posted there has written its output before sent is read.
 */
package com.pelvaro.client.module.vd.xmcg;

import static com.pelvaro.client.module.vd.thinwire.TwHarness.hex;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.xmcg.photo.PhotoConfirm;
import com.pelvaro.client.module.vd.xmcg.print.BluetoothService;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.tallenia.emass.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** XMCG channel: GPS, save-data and photo commands, photo upload, and the PhotoConfirm screen. */
@RunWith(RobolectricTestRunner.class)
public class XMCGVirtualDriverTest {
    /** Activity attached but never created or destroyed (onDestroy would exit the process). */
    public static class TestRva extends ReceiverViewActivity {
        /**
         * Counts writePhoto calls; the save-data test expects exactly one.
         */
        int saves;
        @Override public void writeLocation(XMCGVirtualDriver d) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Passes the shadow LocationManager's last GPS fix, which is set by the GPS test,
            // straight to the driver.
            d.writeGPS(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
        @Override public void writePhoto() { saves++; }
        final java.util.List<Intent> started = new java.util.ArrayList<>();
        final java.util.List<Integer> codes = new java.util.ArrayList<>();
        // recorded, not run: a file:// EXTRA_OUTPUT makes the framework call the media scanner
        @Override public void startActivityForResult(Intent i, int code) { started.add(i); codes.add(code); }
        /**
         * Calls the lifecycle methods directly, and the Bluetooth test relies on onStart and
         * onResume to bring the print service up.
         */
        void startAndResume() { onStart(); onResume(); }
    }

    XMCGVirtualDriver vd;
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    VirtualStream vs;
    TestRva rva;
    ReceiverViewActivity savedRva;

    @Before
    public void setUp() throws Exception {
        vd = new XMCGVirtualDriver(); // main thread: its Handler gets the main Looper
        // Overriding writeBytes captures the driver's replies in sent instead of passing them to
        // the winstation driver.
        vs = new VirtualStream(19, new ICA30WinstationDriver(), 8192, false) {
            @Override public void writeBytes(byte[] b, int o, int l) { sent.write(b, o, l); }
        };
        Field f = VirtualDriver.class.getDeclaredField("vStream");
        f.setAccessible(true);
        f.set(vd, vs);
        // rva is static and shared across tests, so the previous value is kept here for tearDown
        // to restore.
        savedRva = ReceiverViewActivity.rva;
        rva = Robolectric.buildActivity(TestRva.class).get();
        ReceiverViewActivity.rva = rva;
    }

    @After
    public void tearDown() { ReceiverViewActivity.rva = savedRva; }

    static String dbl(double d) {
        // Produces an 8-byte little-endian IEEE double in hex, the form the GPS reply carries; for
        // example, dbl(1.0) gives "000000000000F03F".
        return hex(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(d).array());
    }

    String run(String in) throws Exception {
        sent.reset();
        byte[] b = hex(in);
        vs.consumeData(b, 0, b.length);
        while (vs.available() > 0) vd.processCommand();
        // Runs tasks that the driver's main-Looper Handler has queued; without this step, posted
        // output would still be missing from sent.
        shadowOf(Looper.getMainLooper()).idle();
        return hex(sent.toByteArray());
    }

    @Test(timeout = 20000)
    public void gpsRequestRepliesWithRoundedLastKnownFix() throws Exception {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // The expected reply holds 24.46 and 118.09, so each coordinate is rounded to two
        // decimals, with longitude sent before latitude.
        loc.setLongitude(24.4567);
        loc.setLatitude(118.0891);
        LocationManager lm = (LocationManager) rva.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        // request: class, cmd 0x11, sub 1, payload of 2 bytes skipped
        assertEquals("721100000001000110000000" + dbl(24.46) + dbl(118.09),
                run("00 11000000 0100 02000000 AABB"));
        // The two-byte payload of the request is consumed along with its header, leaving nothing
        // in the stream.
        assertEquals(0, vs.available());
    }

    /** The GPS reply does not depend on the default locale's decimal separator. */
    @Test(timeout = 20000)
    public void gpsRequestUnderCommaDecimalLocale() throws Exception {
        Locale saved = Locale.getDefault();
        // GERMANY formats decimals with a comma. The finally block restores the default locale
        // even if the assertion fails, so later tests see the original locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            gpsRequestRepliesWithRoundedLastKnownFix();
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test(timeout = 20000)
    public void saveDataAsksActivityToUpload() throws Exception {
        // Save-data (command 0x31, sub 1, one payload byte) sends no reply; its only effect is a
        // single writePhoto call on the activity.
        assertEquals("", run("00 31000000 0100 01000000 FF"));
        assertEquals(1, rva.saves);
    }

    @Test(timeout = 20000)
    public void photoCommandsStartCameraAndGallery() throws Exception {
        // The camera request (sub 4) has a zero-length payload and the gallery request (sub 5) has
        // one byte; neither sends anything back.
        assertEquals("", run("00 21000000 0400 00000000"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, rva.started.get(0).getAction());
        assertEquals(ReceiverViewActivity.REQUEST_CODE_CAMERA, (int) rva.codes.get(0));
        assertEquals("", run("00 21000000 0500 01000000 00"));
        assertEquals(Intent.ACTION_PICK, rva.started.get(1).getAction());
        assertEquals(ReceiverViewActivity.REQUEST_CODE_GALLERY, (int) rva.codes.get(1));
        assertEquals(2, rva.started.size());
    }

    @Test(timeout = 20000)
    public void uploadOfOwnPhotoFile() throws Exception {
        File f = File.createTempFile("xmcg", ".jpg");
        // The bytes follow i mod 256, so a chunk boundary at the wrong offset shows up as
        // mismatched data.
        byte[] photo = new byte[5000];
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) i;
        Files.write(f.toPath(), photo);
        String name = f.getPath();
        String nameHex = hex(name.getBytes());
        // The length of the name in bytes, in the platform default charset, as a 4-byte
        // little-endian value.
        String nameLen = hex(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(name.getBytes().length).array());
        vd.writePhotoName(name);
        assertEquals("72210000000400" + "01" + nameLen + nameHex, hex(sent.toByteArray()));
        sent.reset();
        vd.writePhoto(Files.readAllBytes(f.toPath()));
        byte[] out = sent.toByteArray();
        // 5000 bytes arrive as 4056 + 944. Each chunk's length field counts its 4-byte offset plus
        // its data: 0xFDC = 4060 = 4 + 4056, and 0x3B4 = 948 = 4 + 944. The second chunk's offset
        // is 0xFD8 = 4056. A sub-3 message carrying the name follows the chunks.
        byte[] c1 = new byte[4056], c2 = new byte[944];
        System.arraycopy(photo, 0, c1, 0, 4056);
        System.arraycopy(photo, 4056, c2, 0, 944);
        assertEquals("72210000000200" + "01" + "DC0F0000" + "00000000" + hex(c1)
                + "72210000000200" + "01" + "B4030000" + "D80F0000" + hex(c2)
                + "72210000000300" + "00" + nameLen + nameHex, hex(out));
        f.delete();
    }

    @Test(timeout = 20000)
    public void printJobIsWrittenToPairedBluetoothDevice() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device with this fixed address becomes the only bonded device, so it is the one the
        // service picks.
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        rva.startAndResume(); // the service connects to the first paired device
        while (rva.mService.getState() != BluetoothService.STATE_CONNECTED) Thread.sleep(20);
        // print: cmd 0x41, sub 1, 6 bytes of data
        assertEquals("", run("00 41000000 0100 06000000 5052494E540A"));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID()); // the shadow's one socket
        java.io.InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Exactly six bytes are waiting, so the print payload reaches the socket unchanged, with
        // no framing added.
        assertEquals(6, sink.available());
        assertEquals("5052494E540A", hex(sink.readNBytes(6)));
        rva.mService.stop();
        shadowOf(socket).getInputStreamFeeder().close(); // ends the service's reader thread
    }

    PhotoConfirm confirm(File img) {
        // The "filename" extra names the image to show, and setup() takes the activity through
        // create, start and resume so its views exist.
        Intent i = new Intent(RuntimeEnvironmentHolder.ctx(), PhotoConfirm.class).putExtra("filename", img.getPath());
        return Robolectric.buildActivity(PhotoConfirm.class, i).setup().get();
    }

    @Test(timeout = 20000)
    public void photoConfirmShowsImageAndReturnsResult() throws Exception {
        File img = File.createTempFile("xmcg", ".png");
        Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A real 4x4 PNG gives PhotoConfirm a decodable file, so the ImageView ends up with a
        // drawable.
        try (FileOutputStream fos = new FileOutputStream(img)) { bm.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        PhotoConfirm ok = confirm(img);
        assertNotNull(((ImageView) ok.findViewById(R.id.xmcg_photo)).getDrawable());
        ok.findViewById(R.id.btnOk).performClick();
        assertTrue(ok.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        // A second activity is built for the cancel path because the first is already finishing
        // after Ok.
        PhotoConfirm cancel = confirm(img);
        cancel.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        img.delete();
    }

    static class RuntimeEnvironmentHolder {
        /**
         * Robolectric's application instance supplies the Context that the PhotoConfirm Intent
         * needs.
         */
        static Context ctx() { return org.robolectric.RuntimeEnvironment.getApplication(); }
    }
}
