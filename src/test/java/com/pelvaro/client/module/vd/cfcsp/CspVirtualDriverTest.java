/*
 * Covers CspVirtualDriver two ways: a full session in which the server splits one message into
 * parts and the reply comes back through the session, and direct tests that inject a capturing
 * VirtualStream, feed hand-built parts and decode the reply parts. Each part is a 32-byte
 * little-endian header of eight ints followed by its data. In replies the third int is header plus
 * data length, the fifth the part count, the sixth the part number from 1, and the seventh the
 * data length. processed() computes the reply expected for a request.
 */
package com.pelvaro.client.module.vd.cfcsp;

import static org.junit.Assert.*;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.client.session.Engine;
import com.pelvaro.client.session.SessionStandInTest.StandInSession;
import com.pelvaro.client.session.SessionStandInTest;
import com.pelvaro.stubs.session.SessionServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CFCSP1: messages joined from parts go through CfTFProcess (the JNI stand-in built
 * from stubs/native: reply = request reversed, each byte inverted) and the reply goes back in
 * parts of at most 4096 bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class CspVirtualDriverTest {
    private SessionServer server;
    private Engine engine;

    @After
    public void tearDown() {
        SessionStandInTest.end(engine, server);
    }

    /**
     * Expected reply: the input reversed with each byte inverted, so {0x10,0x20,0x30} gives
     * {0xCF,0xDF,0xEF}.
     */
    static byte[] processed(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) out[i] = (byte) ~in[in.length - 1 - i];
        return out;
    }

    @Test(timeout = 60000)
    public void sessionMessageInPartsIsProcessedAndReplyReachesServer() throws Exception {
        server = new SessionServer(0, false);
        byte[] msg = "sign this request, card 7".getBytes("US-ASCII");
        server.cspMessage = msg;
        // The 25-byte message at 10 bytes a part splits into 10 + 10 + 5.
        server.cspPartSize = 10; // three parts
        server.start();
        engine = new StandInSession(server, 0).engine;
        // poll waits up to 30 seconds and returns null on timeout, which the assertNotNull below
        // reports.
        byte[] reply = server.cspReplies.poll(30, TimeUnit.SECONDS);
        assertTrue("CFCSP1 bound", server.cspChannel >= 0);
        assertNotNull("reply", reply);
        assertArrayEquals(processed(msg), reply);
    }

    final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    CspVirtualDriver driver() throws Exception {
        CspVirtualDriver vd = new CspVirtualDriver();
        // Writes go to sent instead of a connection; the stream is set into the private vStream
        // field, which getDeclaredField only finds on VirtualDriver.
        VirtualStream vs = new VirtualStream(21, new ICA30WinstationDriver(), 131072, false) {
            @Override public void writeBytes(byte[] b, int o, int l) { sent.write(b, o, l); }
        };
        Field f = VirtualDriver.class.getDeclaredField("vStream");
        f.setAccessible(true);
        f.set(vd, vs);
        return vd;
    }

    static byte[] part(int total, int no, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(32 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // Request header, all little-endian ints: 7, 3, 32 + data length, 1, total parts, this
        // part's number, data length, 0.
        b.putInt(7).putInt(3).putInt(32 + data.length).putInt(1).putInt(total).putInt(no).putInt(data.length).putInt(0);
        return b.put(data).array();
    }

    static void feed(CspVirtualDriver vd, byte[]... parts) throws Exception {
        VirtualStream vs = vd.getVStream();
        for (byte[] p : parts) {
            // Each part must be consumed whole by one processCommand call; the available() check
            // fails if any of its bytes are left.
            vs.consumeData(p, 0, p.length);
            vd.processCommand();
            assertEquals(0, vs.available());
        }
    }

    @Test(timeout = 20000)
    public void partOutOfSequenceDropsTheMessage() throws Exception {
        CspVirtualDriver vd = driver();
        // part 2 of 3 is missing: 3 and a late 2 are dropped with 1, nothing is processed
        feed(vd, part(3, 1, new byte[] {1, 1}), part(3, 3, new byte[] {3}), part(3, 2, new byte[] {2}));
        assertEquals(0, sent.size());
        // the next message starts clean
        feed(vd, part(2, 1, new byte[] {0x10}), part(2, 2, new byte[] {0x20, 0x30}));
        ByteBuffer r = ByteBuffer.wrap(sent.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // 35 bytes is one 32-byte header plus 3 bytes of data, so the two-part request was
        // answered in a single part.
        assertEquals(35, r.remaining());
        int[] head = new int[8];
        for (int i = 0; i < 8; i++) head[i] = r.getInt();
        assertArrayEquals(new int[] {0, 0, 35, 0, 1, 1, 3, 0}, head);
        byte[] body = new byte[3];
        r.get(body);
        assertArrayEquals(processed(new byte[] {0x10, 0x20, 0x30}), body);
    }

    @Test(timeout = 20000)
    public void longReplyGoesBackIn4096ByteParts() throws Exception {
        CspVirtualDriver vd = driver();
        byte[] msg = new byte[5000];
        for (int i = 0; i < msg.length; i++) msg[i] = (byte) (i * 7);
        feed(vd, part(2, 1, java.util.Arrays.copyOfRange(msg, 0, 4000)),
                part(2, 2, java.util.Arrays.copyOfRange(msg, 4000, 5000)));
        ByteBuffer r = ByteBuffer.wrap(sent.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // The 5000-byte reply needs two parts, so two 32-byte headers add 64 bytes.
        assertEquals(5000 + 64, r.remaining());
        byte[] expected = processed(msg);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // 4096 + 904 = 5000; the length fields 4128 and 936 are each part's data plus its 32-byte
        // header.
        int[][] heads = { {0, 0, 4128, 0, 2, 1, 4096, 0}, {0, 0, 936, 0, 2, 2, 904, 0} };
        for (int[] want : heads) {
            int[] head = new int[8];
            for (int i = 0; i < 8; i++) head[i] = r.getInt();
            assertArrayEquals(want, head);
            byte[] body = new byte[head[6]];
            r.get(body);
            joined.write(body);
        }
        // Joining the bodies in part order must rebuild the whole processed message.
        assertArrayEquals(expected, joined.toByteArray());
    }
}
