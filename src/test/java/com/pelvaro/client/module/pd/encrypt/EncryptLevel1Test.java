package com.pelvaro.client.module.pd.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import com.pelvaro.client.io.hid.AndroidHidDispatcher;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.session.Engine;
import com.pelvaro.client.session.SessionStandInTest.StandInSession;
import com.pelvaro.client.session.SessionStandInTest;
import com.pelvaro.stubs.session.SessionServer;

import java.io.ByteArrayOutputStream;
import java.net.ProtocolException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Encryption level 1: EncryptProtocolDriver in a session against the stand-in, and its framing rules. */
@RunWith(RobolectricTestRunner.class)
public class EncryptLevel1Test {

    private SessionServer server;
    private Engine engine;

    @After
    public void tearDown() {
        // Runs after every test, including one that failed before engine was set, so end receives
        // whatever has been assigned by then.
        SessionStandInTest.end(engine, server);
    }

    @Test(timeout = 60000)
    public void level1SessionDrawsAndSendsEncryptedKeys() throws Exception {
        server = new SessionServer(0, false, 1);
        server.start();
        StandInSession session = new StandInSession(server, 1);
        engine = session.engine;
        AndroidHidDispatcher hid = session.hid;

        assertNotNull("connected (04 00 00)", server.waitEvent("connected", 15000));
        assertTrue("client announced the Encrypt PD", server.encryptLoaded);
        assertNotNull("key 04 00 seed", server.waitEvent("key", 15000));
        assertTrue(server.seed >= 0);

        // The screen went out XOR-encrypted; the client decrypts it and draws the red box.
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());

        // A key press reaches the server with header 1 and decrypts to the plain packet.
        hid.unicodeKeyPressNonIme('a', SystemClock.uptimeMillis());
        byte[] key = decryptedKeyPacket(server);
        assertNotNull("encrypted keyboard packet", key);
        assertEquals("3C 03 00 00 61 00", SessionServer.toHex(key, 0, key.length));

        server.terminate();
        assertNotNull("terminate ack", server.waitEvent("terminated", 15000));
    }

    /** The first keyboard packet the stand-in decrypted, or null after 10 s. */
    static byte[] decryptedKeyPacket(SessionServer server) throws InterruptedException {
        // Polls server.decrypted every 50 ms and returns the first packet whose first byte is
        // 0x3C, the keyboard command the session test expects.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (byte[] c : server.decrypted) if (c[0] == 0x3C) return c;
            Thread.sleep(50);
        }
        return null;
    }

    /** Captures what the driver writes down and what it passes up. */
    static final class Sink implements WriteStream, DataConsumer {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final ByteArrayOutputStream consumed = new ByteArrayOutputStream();
        public void writeBytes(byte[] b, int off, int n) { written.write(b, off, n); }
        public void endWriting(Throwable t) { }
        public void consumeData(byte[] b, int off, int n) { consumed.write(b, off, n); }
        public void endConsuming(int r, Throwable t) { }
        public void warn(Throwable t) { }
    }

    private static EncryptProtocolDriver driver(Sink s) {
        EncryptProtocolDriver d = new EncryptProtocolDriver();
        d.setWriteStream(s);
        d.setDataConsumer(s);
        // An enabled driver adds a header byte to each write. The last test shows that a disabled
        // driver adds none.
        d.setEnabled(true);
        return d;
    }

    @Test(timeout = 10000)
    public void keyRequestThenXorChainRoundTrips() throws Exception {
        Sink a = new Sink();
        EncryptProtocolDriver d = driver(a);
        // Before the key: header 0, plain.
        d.writeBytes(new byte[] { 9, 8 }, 0, 2);
        // Before any key exchange, a frame is header 0 followed by the plain bytes.
        assertArrayEquals(new byte[] { 0, 9, 8 }, a.written.toByteArray());
        a.written.reset();
        // Frame byte 2: the client answers 04 00 seed and encrypts from then on.
        d.consumeData(new byte[] { 2 }, 0, 1);
        byte[] k = a.written.toByteArray();
        // The reply to frame byte 2 is exactly three bytes: 04, 00 and the seed the driver chose.
        assertEquals(3, k.length);
        assertEquals(4, k[0]);
        assertEquals(0, k[1]);
        byte seed = k[2];
        a.written.reset();
        byte[][] packets = { "hello".getBytes("US-ASCII"), { 0x3C, 3, 0, 0, 0x61, 0 }, { 7 } };
        // The send chain starts from seed | 0x43, and the first encrypted byte is plain ^ last ^
        // seed. Example: with seed 0x10, last is 0x53, and a plain 'h' (0x68) becomes 0x68 ^ 0x53
        // ^ 0x10 = 0x2B.
        byte last = (byte) (seed | 0x43);
        for (byte[] p : packets) {
            d.writeBytes(p.clone(), 0, p.length);
            byte[] f = a.written.toByteArray();
            a.written.reset();
            assertEquals("header 1", 1, f[0]);
            assertEquals((byte) (p[0] ^ last ^ seed), f[1]);
            // Each later byte chains on the previous ciphertext byte: f[i] = p[i-1] ^ f[i-1] ^
            // seed. The index of p is one lower than that of f because f starts with the header
            // byte.
            for (int i = 2; i < f.length; i++) assertEquals((byte) (p[i - 1] ^ f[i - 1] ^ seed), f[i]);
            // The chain carries across frames, so the next frame's first byte is built from this
            // frame's last ciphertext byte.
            last = f[f.length - 1];
            // The same frame fed back in decrypts to the plain packet (receive chain from seed|0x43).
            a.consumed.reset();
            d.consumeData(f, 0, f.length);
            assertArrayEquals(p, a.consumed.toByteArray());
        }
    }

    @Test(timeout = 10000)
    public void reservedHeaderBytesAreProtocolErrors() throws Exception {
        // Header bytes 3, 4, 5 and 9 must each be refused. Bytes 0 (plain), 1 (encrypted) and 2
        // (key request) are the ones the other tests use.
        for (byte h : new byte[] { 3, 4, 5, 9 }) {
            EncryptProtocolDriver d = driver(new Sink());
            try {
                d.consumeData(new byte[] { h, 1, 2 }, 0, 3);
                fail("header " + h + " accepted");
            } catch (ProtocolException expected) {
            }
        }
        // A plain frame (header 0) passes through unchanged; disabled drivers add no header.
        Sink s = new Sink();
        EncryptProtocolDriver d = driver(s);
        d.consumeData(new byte[] { 0, 5, 6 }, 0, 3);
        assertArrayEquals(new byte[] { 5, 6 }, s.consumed.toByteArray());
        // Once the driver is disabled, writes pass through without a header byte.
        d.setEnabled(false);
        d.writeBytes(new byte[] { 5, 6 }, 0, 2);
        assertTrue(Arrays.equals(new byte[] { 5, 6 }, s.written.toByteArray()));
    }
}
