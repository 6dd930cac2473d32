/*
 * A plain stand-in for the remote session server: TCP on loopback. It speaks the server side
 * of the protocol as the client's code reads and writes it (notes/session-protocol.md,
 * notes/graphics.md): detect string, INIT_REQUEST at level 6, the client's init responses,
 * INIT_CONNECT per module, then RFrame frames (len16 + payload). It draws a small screen on
 * the graphics channel (solid fill, a 2x2 bitmap, one glyph of text), logs the keyboard and
 * mouse packets it receives, and answers every session on CFLIC with a refusal (code 2).
 * No encryption or compression is offered (EncryptionLevel 0 or absent).
 */
package com.pelvaro.stubs.session;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SessionServer implements Runnable {

    /** The screen drawn on CTXTW: 64x48 24-bit, red box, 2x2 bitmap, one 8x3 glyph (graphics.md). */
    public static final byte[] SCREEN = hex(
            "90 02 01 00 00 00 05 80 30 00 40 14 0A 80 80 04 00 00"
            + " 9F FF 00 00 80 04 00 04 80 0A 00 14"
            + " A6 0F 01 05 09 00 FF 00 00 00 FF FF FF FF 00 00 00"
            + " A1 00 00 80 00 00 1A"
            + " 99 FF FF 00"
            + " A6 08 02 42 07 00 00 F0 0F FF"
            + " A4 80 1A FF E4 80 03 00 08 00 00 01 00");

    private final ServerSocket server;
    private final boolean refuseLicence;
    private volatile Socket socket;
    private volatile OutputStream out;

    /** Every client WD command received after the handshake (framed part), one per entry. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** Handshake / session events, in order ("detect", "init-responses", "connected", ...). */
    public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    public volatile int twChannel = -1;
    public volatile int licChannel = -1;
    public volatile boolean encryptLoaded;

    public SessionServer(int port, boolean refuseLicence) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.refuseLicence = refuseLicence;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(this, "SessionServer");
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        try { server.close(); } catch (IOException e) { }
        try { if (socket != null) socket.close(); } catch (IOException e) { }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1494;
        SessionServer s = new SessionServer(port, true);
        System.out.println("session stand-in listening on 127.0.0.1:" + s.getPort());
        while (true) {
            s.serveOne();
        }
    }

    public void run() {
        try {
            while (!server.isClosed()) serveOne();
        } catch (IOException e) {
            if (!server.isClosed()) log("server ended: " + e);
        }
    }

    private void serveOne() throws IOException {
        Socket s = server.accept();
        socket = s;
        try {
            s.setTcpNoDelay(true);
            session(new DataInputStream(s.getInputStream()), s.getOutputStream());
        } catch (IOException e) {
            log("session ended: " + e);
            events.add("closed");
        } finally {
            s.close();
        }
    }

    private void session(DataInputStream in, OutputStream o) throws IOException {
        out = o;
        byte[] detect = { 0x7F, 0x7F, 0x49, 0x43, 0x41, 0x00 };
        o.write(detect);
        o.flush();
        byte[] echo = new byte[6];
        in.readFully(echo);
        log("detect echoed: " + toHex(echo, 0, 6));
        events.add("detect");
        // INIT_REQUEST, level 6, no capability list.
        o.write(new byte[] { 0x00, 0x01, 0x00, 0x06 });
        o.flush();

        // Init responses: 01 len16 <module>, the module index counting down to 0.
        java.util.ArrayList<byte[]> modules = new java.util.ArrayList<>();
        while (true) {
            int cmd = in.readUnsignedByte();
            if (cmd != 1) throw new IOException("expected init response, got " + cmd);
            int len = u16(in);
            byte[] m = new byte[len];
            in.readFully(m);
            modules.add(m);
            String name = cstr(m, 6, 12);
            log("module class " + (m[3] & 0xff) + " index " + (m[2] & 0xff) + " " + name);
            if ((m[3] & 0xff) == 2) parseBindings(m);
            if ((m[3] & 0xff) == 4 && m.length > 36 && (m[36] & 0xff) == 11) encryptLoaded = true;
            if ((m[2] & 0xff) == 0) break;
        }
        events.add("init-responses");
        log("CTXTW channel " + twChannel + ", CFLIC channel " + licChannel + ", encrypt " + encryptLoaded);

        // INIT_CONNECT per module.
        for (int i = 0; i < modules.size(); i++) {
            byte[] m = modules.get(i);
            int cls = m[3] & 0xff;
            byte[] p = new byte[cls == 2 ? 32 : 12];
            p[0] = (byte) p.length;
            p[1] = (byte) (p.length >> 8);
            p[2] = (byte) (modules.size() - 1 - i);
            p[3] = (byte) cls;
            if (cls == 2) p[6] = 1;
            if (cls == 4 && encryptLoaded) p[8] = 0x0B;
            o.write(new byte[] { 0x02, (byte) p.length, (byte) (p.length >> 8) });
            o.write(p);
        }
        o.flush();
        // Wait for 04 00 00.
        byte[] cr = new byte[3];
        in.readFully(cr);
        if (cr[0] != 4) throw new IOException("expected connect response, got " + toHex(cr, 0, 3));
        log("connected");
        events.add("connected");

        if (twChannel >= 0) {
            sendVirtual(twChannel, SCREEN);
            log("screen sent on channel " + twChannel);
        }
        if (refuseLicence && licChannel >= 0) {
            byte[] text = "refused".getBytes("US-ASCII");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            w16(b, 0); w16(b, 0); w16(b, text.length); w16(b, 0);
            w32(b, 2);
            b.write(text, 0, text.length);
            sendVirtual(licChannel, b.toByteArray());
            log("licence refused (code 2) on channel " + licChannel);
        }

        // Framed from now on.
        while (true) {
            int len = u16(in);
            byte[] f = new byte[len];
            in.readFully(f);
            if (readCommands(f)) return;
        }
    }

    /** Splits one frame into client WD commands; returns true when the session has ended. */
    private boolean readCommands(byte[] f) {
        int i = 0;
        boolean ended = false;
        while (i < f.length) {
            int cmd = f[i] & 0xff;
            int n;
            switch (cmd) {
            case 0x0D: n = 6; break;                                  // mouse x16 y16 status
            case 0x05: case 0x30: case 0x3F: n = 2 + u8(f, i + 1); break;
            case 0x31: case 0x3A: case 0x3C: case 0x3D: case 0x06: case 0x3B: case 0x44:
                n = 3 + u16(f, i + 1); break;
            case 0x32: n = 4; break;                                  // ack chan win16
            case 0x37: n = 2; break;                                  // LEDs
            default: n = f.length - i;                                // unknown: the rest
            }
            n = Math.min(n, f.length - i);
            byte[] c = java.util.Arrays.copyOfRange(f, i, i + n);
            received.add(c);
            if (cmd == 0x3C) log("keyboard " + toHex(c, 0, c.length));
            else if (cmd == 0x0D) log("mouse " + toHex(c, 0, c.length));
            else if (cmd == 0x05) { log("terminate ack " + toHex(c, 0, c.length)); ended = true; }
            else log("client " + toHex(c, 0, c.length));
            i += n;
        }
        if (ended) events.add("terminated");
        return ended;
    }

    /** Sends TERMINATE (type 1 = logoff). */
    public void terminate() throws IOException {
        sendFrame(new byte[] { 0x05, 0x01, 0x01 });
    }

    public void sendVirtual(int channel, byte[] data) throws IOException {
        int l = data.length + 1;
        byte[] p = new byte[3 + l];
        p[0] = 0x31;
        p[1] = (byte) l;
        p[2] = (byte) (l >> 8);
        p[3] = (byte) channel;
        System.arraycopy(data, 0, p, 4, data.length);
        sendFrame(p);
    }

    public synchronized void sendFrame(byte[] payload) throws IOException {
        OutputStream o = out;
        byte[] f = new byte[payload.length + 2];
        f[0] = (byte) payload.length;
        f[1] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 2, payload.length);
        o.write(f);
        o.flush();
    }

    /** Binding list: count16 at the WD body's offset, then name[7] 0 chan16 each. */
    private void parseBindings(byte[] m) {
        for (int i = 36; i + 10 <= m.length; i++) {
            if (m[i + 7] != 0) continue;
            String n = cstr(m, i, 7).trim();
            int chan = u16(m, i + 8);
            if (n.equals("CTXTW") && i + 7 <= m.length && m[i] == 'C' && twChannel < 0 && chan < 32) twChannel = chan;
            if (n.equals("CFLIC") && m[i] == 'C' && licChannel < 0 && chan < 32) licChannel = chan;
        }
    }

    public String waitEvent(String name, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            String e = events.poll(left, TimeUnit.MILLISECONDS);
            if (e == null) return null;
            if (e.equals(name)) return e;
        }
    }

    private static void log(String s) {
        System.out.println("[session stand-in] " + s);
    }

    private static String cstr(byte[] b, int off, int max) {
        int e = off;
        while (e < off + max && e < b.length && b[e] != 0) e++;
        return new String(b, off, e - off, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static int u8(byte[] b, int i) { return i < b.length ? b[i] & 0xff : 0; }
    private static int u16(byte[] b, int i) { return u8(b, i) | (u8(b, i + 1) << 8); }
    private static int u16(InputStream in) throws IOException {
        int a = in.read(), b = in.read();
        if ((a | b) < 0) throw new IOException("end of stream");
        return a | (b << 8);
    }
    private static void w16(ByteArrayOutputStream b, int v) { b.write(v); b.write(v >> 8); }
    private static void w32(ByteArrayOutputStream b, int v) { w16(b, v); w16(b, v >> 16); }

    public static String toHex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) sb.append(String.format("%02X ", b[i] & 0xff));
        return sb.toString().trim();
    }

    public static byte[] hex(String s) {
        String[] p = s.trim().split("\\s+");
        byte[] b = new byte[p.length];
        for (int i = 0; i < p.length; i++) b[i] = (byte) Integer.parseInt(p[i], 16);
        return b;
    }
}
