package com.pelvaro.client.module.pd.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import com.pelvaro.client.gui.application.ICAApplication;
import com.pelvaro.client.module.pd.encrypt.SecureICA.SecureICAProtocolDriver;
import com.pelvaro.client.session.Engine;
import com.pelvaro.client.session.SessionStandInTest.StandInSession;
import com.pelvaro.client.session.SessionStandInTest;
import com.pelvaro.stubs.session.SessionServer;

import java.net.ProtocolException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Encryption levels 2-5: SecureICAProtocolDriver (DH + RC5) against the stand-in, and its offer check. */
@RunWith(RobolectricTestRunner.class)
public class SecureIcaSessionTest {

    private SessionServer server;
    private Engine engine;

    @After
    public void tearDown() {
        SessionStandInTest.end(engine, server);
    }

    @Test(timeout = 60000)
    public void level2SessionDrawsAndSendsEncryptedKeys() throws Exception {
        runSession(2, 64);
    }

    @Test(timeout = 60000)
    public void level3SessionDrawsAndSendsEncryptedKeys() throws Exception {
        runSession(3, 128);
    }

    private void runSession(int level, int primeBytes) throws Exception {
        server = new SessionServer(0, false, level);
        server.start();
        StandInSession session = new StandInSession(server, level);
        engine = session.engine;

        assertNotNull("connected (04 00 00)", server.waitEvent("connected", 15000));
        assertTrue("client announced the Encrypt PD", server.encryptLoaded);
        assertNotNull("client public value (header 3)", server.waitEvent("key", 15000));
        assertEquals("shared secret as long as the prime", primeBytes, server.sharedSecret.length);

        // The screen went out RC5-encrypted; the client decrypts it and draws the red box.
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());

        // A key press reaches the server with header 1 and decrypts to the plain packet.
        session.hid.unicodeKeyPressNonIme('a', SystemClock.uptimeMillis());
        byte[] key = EncryptLevel1Test.decryptedKeyPacket(server);
        assertNotNull("RC5-encrypted keyboard packet", key);
        assertEquals("3C 03 00 00 61 00", SessionServer.toHex(key, 0, key.length));

        server.terminate();
        assertNotNull("terminate ack", server.waitEvent("terminated", 15000));
    }

    /**
     * The driver of a level-3 profile, writing to and delivering into s, enabled. Level 3 asks for
     * crypt level 40: a 128-byte prime, 16-byte keys, 12 rounds.
     */
    private static SecureICAProtocolDriver enabledLevel3Driver(EncryptLevel1Test.Sink s) throws Exception {
        com.pelvaro.client.Platform.readFeatures();
        com.pelvaro.client.Localization.initResourceBundle();
        ICAApplication profile = ICAApplication.createNewProfile(
                new String[] { "-Address:127.0.0.1:1494", "-EncryptionLevel:3" });
        SecureICAProtocolDriver d = new SecureICAProtocolDriver();
        d.initialize(profile);
        d.setWriteStream(s);
        d.setDataConsumer(s);
        d.setEnabled(true);
        return d;
    }

    @Test(timeout = 20000)
    public void offerWeakerThanRequestIsRefused() throws Exception {
        EncryptLevel1Test.Sink s = new EncryptLevel1Test.Sink();
        SecureICAProtocolDriver d = enabledLevel3Driver(s);

        // Before any key: header 0 passes through.
        d.consumeData(new byte[] { 0, 5, 6 }, 0, 3);
        assertEquals(2, s.consumed.size());

        // Offer: 64-byte prime (weaker than the 128 asked for), otherwise equal.
        byte[] frame = new byte[1 + 30];
        frame[0] = 2;
        int[] v = { 1, 0, 64, 16, 16, 16, 16, 12, 12, 12, 12 };
        for (int i = 0; i < v.length; i++) {
            frame[1 + 2 * i] = (byte) v[i];
            frame[2 + 2 * i] = (byte) (v[i] >> 8);
        }
        try {
            d.consumeData(frame, 0, frame.length);
            fail("weaker offer accepted");
        } catch (ProtocolException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("weak"));
        }
        assertEquals("no public value sent", 0, s.written.size());

        // Fewer rounds than asked is weaker too.
        v[2] = 128;
        v[10] = 8;
        for (int i = 0; i < v.length; i++) {
            frame[1 + 2 * i] = (byte) v[i];
            frame[2 + 2 * i] = (byte) (v[i] >> 8);
        }
        try {
            d.consumeData(frame, 0, frame.length);
            fail("offer with fewer rounds accepted");
        } catch (ProtocolException expected) {
        }
        assertEquals(0, s.written.size());
    }

    @Test(timeout = 20000)
    public void resetBeforeKeyExchangeKeepsPlainData() throws Exception {
        EncryptLevel1Test.Sink s = new EncryptLevel1Test.Sink();
        SecureICAProtocolDriver d = enabledLevel3Driver(s);

        // The server disconnects before offering a key: the stack resets its drivers,
        // which are then off again and pass data as it comes.
        d.reset();
        d.consumeData(new byte[] { 0, 5, 6 }, 0, 3);
        assertEquals("00 05 06", SessionServer.toHex(s.consumed.toByteArray(), 0, 3));
    }
}
