package com.pelvaro.client.io.net.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.gui.AndroidDialogManager;
import com.pelvaro.client.gui.DialogManager;
import com.pelvaro.client.session.SessionStandInTest.StandInSession;
import com.pelvaro.sdk.jsse.CitrixSSLException;
import com.pelvaro.stubs.session.SessionServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * TLS: SSLEnable with SSLProxyHost names a TLS relay (by name: StackFactory refuses an IP
 * address, and the name is the one the certificate must carry); inside TLS the client speaks SOCKS5
 * to reach the session (FindProxy's layer after SSLProxy). The relay is lighttpd (mod_gnutls with
 * mod_sockproxy) in front of dante; the session stand-in sits behind dante. The client checks the
 * relay's certificate against the asset CA (src/main/assets, made by src/test/resources/tls/make-certs.sh).
 *
 * Host side, not the client: the client offers only TLSv1/SSLv3 with RC4 or 3DES suites. Debian's
 * OpenSSL 3 is built without those suites (so stunnel4 and socat can't serve them); GnuTLS still has
 * 3DES, so the relay is given TLSv1.0 and 3DES. On the JVM, Robolectric's default
 * Conscrypt provider has no TLSv1 nor these suites: ConscryptMode OFF leaves SunJSSE, re-enabled by
 * src/test/host-tls.security (surefire argLine). The asset trust store is BKS, Android's default
 * keystore type; the JVM's default is PKCS12, so keystore.type is BKS here as on Android (Robolectric
 * registers BouncyCastle, which reads BKS).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TlsRelaySessionTest {

    private SessionServer server;
    private StandInSession session;
    private Process relay;
    private Process socks;
    private int socksPort;
    private File dir;
    private String keystoreType;
    private final List<Throwable> reported = new CopyOnWriteArrayList<>();

    private final DialogManager dialogs = new DialogManager() {
        public void showErrorDialog(String t, String m) { reported.add(new Exception(t + " " + m)); }
        public void showExceptionDialog(Throwable r) { reported.add(r); }
        public void showExceptionDialog(Throwable r, boolean w) { reported.add(r); }
        public void showWarningDialog(String t, String m) { reported.add(new Exception(t + " " + m)); }
        public boolean showYesNoDialog(String t, String m) { return false; }
    };

    @Before
    public void setUp() {
        keystoreType = Security.getProperty("keystore.type");
        Security.setProperty("keystore.type", "BKS");
    }

    @After
    public void tearDown() throws Exception {
        if (session != null) try { session.engine.disconnect(); } catch (Throwable t) { }
        if (server != null) server.close();
        for (Process p : new Process[] { relay, socks }) if (p != null) { p.destroy(); p.waitFor(); }
        ProxySessionTest.delete(dir);
        Security.setProperty("keystore.type", keystoreType);
    }

    /**
     * Starts the session stand-in, dante and lighttpd presenting tls/certificate.pem (key tls/relay.key)
     * and relaying to dante; returns the relay's port.
     */
    private int startRelay(String certificate) throws Exception {
        server = new SessionServer(0, false);
        server.start();
        dir = Files.createTempDirectory("relay").toFile();
        socksPort = ProxySessionTest.freePort();
        socks = ProxySessionTest.startDante(dir, socksPort);
        for (String name : new String[] { certificate + ".pem", "relay.key" }) {
            try (InputStream in = getClass().getResourceAsStream("/tls/" + name)) {
                Files.copy(in, new File(dir, name).toPath());
            }
        }
        int port = ProxySessionTest.freePort();
        File conf = new File(dir, "lighttpd.conf");
        Files.write(conf.toPath(), ("server.document-root = \"" + dir + "\"\nserver.bind = \"127.0.0.1\"\n"
                + "server.port = " + port + "\nserver.errorlog = \"" + new File(dir, "error.log") + "\"\n"
                + "server.modules = ( \"mod_gnutls\", \"mod_sockproxy\" )\nssl.engine = \"enable\"\n"
                + "ssl.pemfile = \"" + new File(dir, certificate + ".pem") + "\"\n"
                + "ssl.privkey = \"" + new File(dir, "relay.key") + "\"\n"
                + "ssl.openssl.ssl-conf-cmd = ( \"MinProtocol\" => \"TLSv1.0\", "
                + "\"CipherString\" => \"3DES\" )\n"
                + "sockproxy.server = ( \"\" => ( ( \"host\" => \"127.0.0.1\", \"port\" => " + socksPort + " ) ) )\n")
                .getBytes(StandardCharsets.UTF_8));
        relay = ProxySessionTest.start(new File(dir, "relay.out"), ProxySessionTest.program("lighttpd"), "-D",
                "-f", conf.getPath());
        ProxySessionTest.waitListening(port);
        return port;
    }

    private void connect(int relayPort, String... keys) throws Exception {
        String[] all = new String[keys.length + 2];
        all[0] = "-SSLEnable:On";
        all[1] = "-SSLProxyHost:localhost:" + relayPort;
        System.arraycopy(keys, 0, all, 2, keys.length);
        try {
            session = new StandInSession(server, 0, dialogs, all);
        } catch (Exception e) {
            reported.add(e);
        }
    }

    @Test(timeout = 60000)
    public void sessionThroughTlsRelay() throws Exception {
        int port = startRelay("relay");

        connect(port);
        assertNotNull("connected: " + reported, server.waitEvent("connected", 15000));
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());
        String log = new String(Files.readAllBytes(new File(dir, "log").toPath()), StandardCharsets.UTF_8);
        assertTrue("SOCKS5 inside TLS reached dante: " + log, log.contains("127.0.0.1." + server.getPort()));
    }

    /**
     * Three layers: dante as the SOCKS5 proxy in front of the relay, then TLS, then CGP. dante behind
     * the relay refuses the CGP hello, so the client falls back to SOCKS5 inside TLS.
     */
    @Test(timeout = 60000)
    public void cgpRefusedBehindProxyAndRelayFallsBackToSocks() throws Exception {
        int port = startRelay("relay");

        connect(port, "-ProxyType:SocksV5", "-ProxyHost:127.0.0.1:" + socksPort, "-CGPAddress:*");
        assertNotNull("connected: " + reported, server.waitEvent("connected", 15000));
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());
        String log = new String(Files.readAllBytes(new File(dir, "log").toPath()), StandardCharsets.UTF_8);
        assertTrue("dante passed the relay and the session: " + log,
                log.contains("127.0.0.1." + port) && log.contains("127.0.0.1." + server.getPort()));
    }

    /**
     * The text the session's error dialog (AndroidDialogManager) gives for the TLS failure that the
     * session reported: the SDK's error code and parameters, as CitrixSSLException words them.
     */
    private String sslFailure() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Throwable r : reported)
                for (Throwable t = r; t != null; t = t.getCause())
                    if (t instanceof CitrixSSLException) {
                        Method text = AndroidDialogManager.class.getDeclaredMethod("getMessageFor", Throwable.class);
                        text.setAccessible(true);
                        return (String) text.invoke(new AndroidDialogManager(RuntimeEnvironment.getApplication(), null, null, null), r);
                    }
            Thread.sleep(100);
        }
        throw new AssertionError("no TLS failure reported: " + reported);
    }

    @Test(timeout = 60000)
    public void certificateForAnotherNameFails() throws Exception {
        int port = startRelay("relay-other-name");

        connect(port);
        assertEquals("An SSL error occurred: HOSTNAME_MISMATCH: localhost, relay.other.example", sslFailure());
        assertNull("no session behind a refused relay", server.waitEvent("detect", 1000));
    }

    @Test(timeout = 60000)
    public void certificateFromAnotherCaFails() throws Exception {
        int port = startRelay("relay-other-ca");

        connect(port);
        assertEquals("An SSL error occurred: CERTIFICATE_NOT_TRUSTED: Other Test Root CA", sslFailure());
        assertNull("no session behind a refused relay", server.waitEvent("detect", 1000));
    }
}
