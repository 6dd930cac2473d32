package com.pelvaro.client.module.pd.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.pelvaro.client.session.Engine;
import com.pelvaro.client.session.SessionStandInTest.StandInSession;
import com.pelvaro.client.session.SessionStandInTest;
import com.pelvaro.stubs.session.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SecureICAProtocolDriver's switch to data mode (header 5) after the key exchange; the
 * session goes on with the data keys and the host's IVs.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureIcaDataModeTest {

    private SessionServer server;
    private Engine engine;

    @After
    public void tearDown() {
        SessionStandInTest.end(engine, server);
    }

    @Test(timeout = 60000)
    public void level3SessionGoesOnInDataMode() throws Exception {
        runDataMode(3);
    }

    /** Level 2 has no data keys: the driver re-initialises before decrypting and data mode is clear. */
    @Test(timeout = 60000)
    public void level2DataModeIsClear() throws Exception {
        runDataMode(2);
    }

    @Test(timeout = 60000)
    public void aModeChangeWithoutTheSecretEndsTheSession() throws Exception {
        server = new SessionServer(0, false, 3);
        server.dataModeSwitch = true;
        server.dataModeWrongSecret = true;
        server.start();
        engine = new StandInSession(server, 3).engine;
        assertNotNull("client public value", server.waitEvent("key", 15000));
        assertNotNull("the client drops the connection", server.waitEvent("closed", 15000));
        assertFalse("no acknowledgement", server.dataMode);
    }

    private void runDataMode(int level) throws Exception {
        server = new SessionServer(0, false, level);
        server.dataModeSwitch = true;
        server.start();
        StandInSession session = new StandInSession(server, level);
        engine = session.engine;
        assertNotNull("client public value", server.waitEvent("key", 15000));
        // The client acknowledges with a bare 05 and changes its keys.
        assertNotNull("acknowledged", server.waitEvent("data-mode", 15000));
        assertTrue(server.dataMode);
        // The screen was sent after the switch, under the data keys.
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());
        session.hid.unicodeKeyPressNonIme('a', SystemClock.uptimeMillis());
        byte[] key = EncryptLevel1Test.decryptedKeyPacket(server);
        assertNotNull("keyboard packet under the data keys", key);
        assertEquals("3C 03 00 00 61 00", SessionServer.toHex(key, 0, key.length));
        server.terminate();
        assertNotNull("terminate ack", server.waitEvent("terminated", 15000));
    }
}
