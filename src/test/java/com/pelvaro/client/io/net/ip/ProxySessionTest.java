package com.pelvaro.client.io.net.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.session.SessionStandInTest.StandInSession;
import com.pelvaro.stubs.session.SessionServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A session through real proxies from Debian, all on loopback, to the session stand-in.
 * HTTP CONNECT with Basic auth (tinyproxy, ProxyType=Secure), SOCKS5 with RFC 1929 user/password
 * (microsocks, ProxyType=SocksV5), SOCKS4 and SOCKS5 without auth (dante-server); ProxyHost carries
 * host:port, ProxyUsername/ProxyPassword the credentials. A missing program fails the test (Debian
 * packages tinyproxy, microsocks, dante-server). Replies those programs never send come from a small
 * proxy in this class, a thread on loopback that answers each client and then relays it to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxySessionTest {

    private SessionServer server;
    private StandInSession session;
    private Process proxy;
    private ServerSocket peer;
    private final List<Socket> peerSockets = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() throws Exception {
        if (session != null) try { session.engine.disconnect(); } catch (Throwable t) { }
        if (peer != null) peer.close();
        synchronized (peerSockets) { for (Socket s : peerSockets) s.close(); }
        if (server != null) server.close();
        if (proxy != null) { proxy.destroy(); proxy.waitFor(); }
        delete(danteDir);
    }

    /** Removes a temporary folder and what it holds. */
    static void delete(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        if (dir != null) dir.delete();
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static String program(String name) {
        for (String dir : new String[] { "/usr/bin", "/usr/sbin", "/usr/local/bin" }) {
            File f = new File(dir, name);
            if (f.canExecute()) return f.getPath();
        }
        throw new AssertionError(name + " is not installed (apt-get install -y " + name + ")");
    }

    static Process start(File log, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        return p;
    }

    static void waitListening(int port) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw new AssertionError("proxy not listening on " + port);
                Thread.sleep(100);
            }
        }
    }

    private void runSession(String... proxyArgs) throws Exception {
        session = new StandInSession(server, 0, proxyArgs);
        assertNotNull("detect", server.waitEvent("detect", 15000));
        assertNotNull("connected", server.waitEvent("connected", 15000));
        assertEquals("red box at (5,5)", 0xFF0000, session.redBoxPixel());
    }

    /** What the in-test proxy says to one client; true relays the client to the stand-in, false closes it. */
    interface Handshake {
        boolean answer(DataInputStream in, OutputStream out) throws Exception;
    }

    /** Starts the session stand-in and the in-test proxy in front of it; returns the proxy's port. */
    private int startPeer(Handshake handshake) throws Exception {
        server = new SessionServer(0, false);
        server.start();
        peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket client = peer.accept();
                    peerSockets.add(client);
                    client.setTcpNoDelay(true);
                    if (!handshake.answer(new DataInputStream(client.getInputStream()), client.getOutputStream())) {
                        client.close();
                        continue;
                    }
                    Socket far = new Socket("127.0.0.1", server.getPort());
                    peerSockets.add(far);
                    pump(client, far);
                    pump(far, client);
                }
            } catch (Exception e) { }
        }, "proxy peer");
        t.setDaemon(true);
        t.start();
        return peer.getLocalPort();
    }

    /** Copies one socket's input to the other's output until either ends, then closes both. */
    private static void pump(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException e) { }
            try { from.close(); } catch (IOException e) { }
            try { to.close(); } catch (IOException e) { }
        }, "proxy pump");
        t.setDaemon(true);
        t.start();
    }

    /** An HTTP request head, up to and with its empty line. */
    private static String readHead(DataInputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) head.append((char) in.readUnsignedByte());
        return head.toString();
    }

    @Test(timeout = 60000)
    public void httpConnectWithBasicThroughTinyproxy() throws Exception {
        String tinyproxy = program("tinyproxy");
        server = new SessionServer(0, false);
        server.start();
        int port = freePort();
        File dir = Files.createTempDirectory("tinyproxy").toFile();
        File conf = new File(dir, "tinyproxy.conf");
        Files.write(conf.toPath(), ("Port " + port + "\nListen 127.0.0.1\nTimeout 600\nLogLevel Info\n"
                + "BasicAuth user pass\nConnectPort " + server.getPort() + "\n").getBytes(StandardCharsets.UTF_8));
        File log = new File(dir, "log");
        proxy = start(log, tinyproxy, "-d", "-c", conf.getPath());
        waitListening(port);

        runSession("-ProxyType:Secure", "-ProxyHost:127.0.0.1:" + port, "-ProxyUsername:user", "-ProxyPassword:pass");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        System.out.println(text);
        assertTrue("tinyproxy tunnelled the session",
                text.contains("Established connection to host \"127.0.0.1\" using file descriptor")
                        || text.contains("CONNECT 127.0.0.1:" + server.getPort()));
    }

    /** A 407 whose challenge header is in lower case, as HTTP allows, is answered with Basic on a new connection. */
    @Test(timeout = 60000)
    public void httpConnectWithBasicAfterLowerCaseChallenge() throws Exception {
        String basic = "Proxy-Authorization: Basic "
                + Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.UTF_8));
        int port = startPeer((in, out) -> {
            boolean authorised = readHead(in).contains(basic);
            out.write((authorised ? "HTTP/1.1 200 OK\r\n\r\n"
                    : "HTTP/1.1 407 x\r\nproxy-authenticate: Basic realm=\"p\"\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            return authorised;
        });

        runSession("-ProxyType:Secure", "-ProxyHost:127.0.0.1:" + port, "-ProxyUsername:user", "-ProxyPassword:pass");
    }

    /** Starts the session stand-in and microsocks (user/pass) in front of it; returns the proxy's port. */
    private int startMicrosocks() throws Exception {
        String microsocks = program("microsocks");
        server = new SessionServer(0, false);
        server.start();
        int port = freePort();
        File log = File.createTempFile("microsocks", ".log");
        proxy = start(log, microsocks, "-i", "127.0.0.1", "-p", String.valueOf(port), "-u", "user", "-P", "pass");
        waitListening(port);
        return port;
    }

    @Test(timeout = 60000)
    public void socks5WithPasswordThroughMicrosocks() throws Exception {
        int port = startMicrosocks();

        runSession("-ProxyType:SocksV5", "-ProxyHost:127.0.0.1:" + port, "-ProxyUsername:user", "-ProxyPassword:pass");
    }

    @Test(timeout = 60000)
    public void socks5WrongPasswordNeverReachesServer() throws Exception {
        int port = startMicrosocks();
        try {
            session = new StandInSession(server, 0, "-ProxyType:SocksV5", "-ProxyHost:127.0.0.1:" + port,
                    "-ProxyUsername:user", "-ProxyPassword:wrong");
        } catch (Exception e) {
            System.out.println("connect refused as expected: " + e);
        }
        assertEquals("no session without the proxy's consent", null, server.waitEvent("detect", 3000));
    }

    /**
     * Starts danted on loopback port with a config in dir that lets loopback clients connect
     * anywhere, SOCKS4 or SOCKS5 without auth; its log is dir/log.
     */
    static Process startDante(File dir, int port) throws Exception {
        String danted = program("danted");
        File conf = new File(dir, "danted.conf");
        Files.write(conf.toPath(), ("logoutput: " + new File(dir, "log") + "\ninternal: 127.0.0.1 port = " + port
                + "\nexternal: 127.0.0.1\nclientmethod: none\nsocksmethod: none\n"
                + "client pass {\n from: 127.0.0.0/8 to: 0.0.0.0/0\n}\n"
                + "socks pass {\n from: 127.0.0.0/8 to: 0.0.0.0/0\n command: connect\n log: connect error\n}\n")
                .getBytes(StandardCharsets.UTF_8));
        Process p = start(new File(dir, "out"), danted, "-f", conf.getPath(), "-p", new File(dir, "pid").getPath(), "-N", "1");
        waitListening(port);
        return p;
    }

    /** Starts the session stand-in and dante in front of it; returns dante's log. */
    private File startDante() throws Exception {
        server = new SessionServer(0, false);
        server.start();
        danteDir = Files.createTempDirectory("dante").toFile();
        dantePort = freePort();
        proxy = startDante(danteDir, dantePort);
        return new File(danteDir, "log");
    }

    private File danteDir;
    private int dantePort;

    /** dante's log names the session stand-in's port as the far end of a connect it passed. */
    private void assertDanteRelayed(File log) throws Exception {
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue("dante passed a connect to the stand-in: " + text,
                text.contains("tcp/connect") && text.contains("127.0.0.1." + server.getPort()));
    }

    @Test(timeout = 60000)
    public void socks4ThroughDante() throws Exception {
        File log = startDante();

        runSession("-ProxyType:SocksV4", "-ProxyHost:127.0.0.1:" + dantePort);
        assertDanteRelayed(log);
    }

    /** The ICA file's older SOCKS keys; dante offers no auth, so the client's method 0 is taken. */
    @Test(timeout = 60000)
    public void socks5WithoutAuthThroughDanteByIcaSocksKeys() throws Exception {
        File log = startDante();

        runSession("-ICASOCKSProtocolVersion:5", "-ICASOCKSProxyHost:127.0.0.1",
                "-ICASOCKSProxyPortNumber:" + dantePort);
        assertDanteRelayed(log);
    }

    /** A SOCKS5 proxy whose two-byte method reply arrives in two pieces. */
    @Test(timeout = 60000)
    public void socks5MethodReplyInTwoPieces() throws Exception {
        int port = startPeer((in, out) -> {
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(5);
            out.flush();
            Thread.sleep(100);
            out.write(0);
            in.readFully(new byte[3]);
            int type = in.readUnsignedByte();
            in.readFully(new byte[(type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2]);
            out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
            return true;
        });

        runSession("-ProxyType:SocksV5", "-ProxyHost:127.0.0.1:" + port);
    }

    /** A bare challenge token keeps its base64 padding; a parameter still splits at its '='. */
    @Test
    public void challengeTokenKeepsItsPadding() {
        AuthHeaderParser p = new AuthHeaderParser("NTLM TlRMTVNTUAACAAAA==, Basic realm=\"proxy\"");
        assertEquals(java.util.Collections.singletonMap("TlRMTVNTUAACAAAA==", null), new java.util.HashMap<>(p.getSchemeParams("NTLM")));
        assertEquals("proxy", p.getSchemeParams("Basic").get("realm"));
    }

    /** A host on the exclude list is dialled directly: the proxy named here does not even listen. */
    @Test(timeout = 60000)
    public void excludeListBypassesProxy() throws Exception {
        server = new SessionServer(0, false);
        server.start();
        int deadProxy = freePort();

        runSession("-ProxyType:SocksV5", "-ProxyHost:127.0.0.1:" + deadProxy,
                "-ProxyExcludeList:*.example;127.0.0.*");
    }
}
