/*
 * A stand-in for the session-reliability gateway that sits in front of a session server (the CGP
 * listener, port 2598 in the client's defaults): TCP on loopback. It speaks the server side of
 * CGP as the client's code (com.pelvaro.sdk.cgp) writes and reads it (notes/network.md):
 * - the 7-byte signature both ways, then packets `varlen(len) cmd body` (one length byte below
 *   0x80, else low7|0x80 and the next seven bits);
 * - the client's bind request `01 00 00 00 count caps` (each cap `varlen(len) u16 endpoint u16 id
 *   00 00 data`); the answer `02 00 00 00 count caps` binds the offered service whose name ends in
 *   "TcpProxyService", gives a reliability cap (reconnect ticket) when the client offered
 *   reliability, and a fresh security ticket when the client presented one;
 * - channel open `06` (destination "host:port" in the open data): the front dials it and answers
 *   `07` with status 0, or status 2 / sub-error 4 when the destination refuses; data both ways on
 *   the realtime channel (`0A`, `0B` with an ack delta), `09` on other channels; channel close
 *   `08`; finish `03`/`04`;
 * - reliability: every packet carrying the reliability header (bit 0) and every realtime packet is
 *   numbered from 1 on each side; the front keeps the packets the client has not acknowledged,
 *   acknowledges the client's packets with deltas (and a NOP after more than five), and when the
 *   lower connection is lost keeps the session (the connection to the session server stays open)
 *   for its TTL. A resume (signature + bind request whose reliability cap carries the reconnect
 *   ticket and the client's next wanted packet number, plus the current security ticket if the
 *   session had one) is answered with a reliability cap naming the front's next wanted number and
 *   a new reconnect ticket, followed in the same write by the packets the client has not
 *   received. An unknown or expired ticket, a wrong security ticket or a number the front no
 *   longer holds is refused by closing the connection.
 * Tests can drop the lower connections (TCP reset) or close them (no finish), stop listening, and
 * close the connection right after the next resume.
 * Start: CgpFront <port> [ttlSeconds (180)] [required security ticket]
 */
package com.pelvaro.stubs.cgp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CgpFront implements Runnable {

    static final byte[] SIGNATURE = { 0x1A, 0x43, 0x47, 0x50, 0x2F, 0x30, 0x31 };

    private final ServerSocket server;
    private final int ttlSeconds;
    private final byte[] requiredTicket;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> byTicket = new HashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private volatile boolean closed;
    private volatile boolean closeAfterResume;

    /** What happened, in order: "bound", "opened <dest>", "detached", "resumed <n>", "refused <why>", ... */
    public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    public CgpFront(int port, int ttlSeconds, String requiredTicket) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.ttlSeconds = ttlSeconds;
        this.requiredTicket = requiredTicket == null ? null : requiredTicket.getBytes(StandardCharsets.UTF_8);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(this, "CgpFront");
        t.setDaemon(true);
        t.start();
        Thread reaper = new Thread(this::reap, "CgpFront-ttl");
        reaper.setDaemon(true);
        reaper.start();
    }

    /** Stops listening (new connections are refused); sessions already held stay until their TTL. */
    public void stopListening() {
        try { server.close(); } catch (IOException e) { }
    }

    public void close() {
        closed = true;
        stopListening();
        for (Session s : sessions) s.end("front closed");
    }

    /** Drops every lower connection with a TCP reset; each session stays for a resume within the TTL. */
    public void dropLower() {
        for (Session s : sessions) s.drop(true);
    }

    /**
     * Closes every lower connection without a CGP finish (a plain TCP close, as a proxy between
     * client and front does when its own link breaks); each session stays as with dropLower.
     */
    public void closeLower() {
        for (Session s : sessions) s.drop(false);
    }

    /** The next resume is answered (with its replay) and then its connection closed at once. */
    public void closeAfterNextResume() {
        closeAfterResume = true;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2598;
        int ttl = args.length > 1 ? Integer.parseInt(args[1]) : 180;
        CgpFront f = new CgpFront(port, ttl, args.length > 2 ? args[2] : null);
        System.out.println("CGP front listening on 127.0.0.1:" + f.getPort() + ", TTL " + ttl + " s");
        f.start();
        Thread.currentThread().join();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                s.setTcpNoDelay(true);
                Thread t = new Thread(() -> serveLower(s), "CgpFront-lower");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) log("accept: " + e);
            }
        }
    }

    /** Events whose text starts with prefix; null if none within ms. */
    public String waitEvent(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            String e = events.poll(left, TimeUnit.MILLISECONDS);
            if (e == null) return null;
            if (e.startsWith(prefix)) return e;
        }
    }

    private void event(String e) {
        log(e);
        events.add(e);
    }

    private static void log(String s) {
        System.out.println("[cgp front] " + s);
    }

    private void reap() {
        while (!closed) {
            try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            long now = System.currentTimeMillis();
            for (Session s : sessions) {
                if (s.expiredAt(now)) s.end("expired");
            }
        }
    }

    // ---- one lower connection ----

    private void serveLower(Socket s) {
        Session session = null;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] sig = new byte[SIGNATURE.length];
            in.readFully(sig);
            if (!Arrays.equals(sig, SIGNATURE)) {
                refuse(s, "bad signature");
                return;
            }
            Buf bind = readPacket(in);
            if (bind.cmd != 1) {
                refuse(s, "expected bind request, got command " + bind.cmd);
                return;
            }
            session = bind(s, new BindRequest(bind));
            if (session == null) return;
            while (true) {
                Buf p = readPacket(in);
                if (!session.received(s, p)) break;
            }
        } catch (IOException | RuntimeException e) {
            if (session != null) session.lowerLost(s, e);
            else closeQuietly(s);
        }
    }

    private void refuse(Socket s, String why) {
        event("refused " + why);
        closeQuietly(s);
    }

    /** Handles a bind request: a new session, or a resume of a held one. Null when refused. */
    private Session bind(Socket s, BindRequest req) throws IOException {
        if (req.reconnectFlags != 0 && req.reconnectTicket.length > 0) {
            Session held;
            synchronized (byTicket) {
                held = byTicket.get(hex(req.reconnectTicket));
            }
            if (held == null) {
                refuse(s, "unknown or expired reconnect ticket");
                return null;
            }
            return held.resume(s, req) ? held : null;
        }
        if (requiredTicket != null && (req.securityTicket == null || !Arrays.equals(req.securityTicket, requiredTicket))) {
            refuse(s, "bad security ticket " + (req.securityTicket == null ? "(none)" : "'" + new String(req.securityTicket, StandardCharsets.UTF_8) + "'"));
            return null;
        }
        if (req.serviceName == null) {
            refuse(s, "no TCP proxy service offered");
            return null;
        }
        Session session = new Session(req);
        sessions.add(session);
        session.start(s);
        return session;
    }

    // ---- the held session ----

    private final class Session {
        final boolean reliable;
        final String serviceName;
        final int serviceId, serviceVersion;
        final boolean ticketed;
        byte[] reconnectTicket;
        byte[] securityTicket;

        Socket lower;
        OutputStream lowerOut;
        long detachedAt = -1;
        boolean ended, finishing;

        /** Client packets counted, and how many of them the client has been told about. */
        int received, acked;
        /** Front packets the client has not acknowledged; the first is number unackedHead. */
        final LinkedList<byte[][]> unacked = new LinkedList<>();
        int unackedHead = 1;

        final Map<Integer, Socket> upstreams = new HashMap<>();
        final Map<Integer, Boolean> realtime = new HashMap<>();
        int realtimeChannel = -1;

        Session(BindRequest req) {
            reliable = req.reliability;
            serviceName = req.serviceName;
            serviceId = req.serviceId;
            serviceVersion = Math.min(req.serviceVersion, 1);
            ticketed = req.securityTicket != null;
        }

        synchronized void start(Socket s) throws IOException {
            attach(s);
            List<byte[]> caps = new ArrayList<>();
            caps.add(bindCap());
            if (reliable) caps.add(reliabilityCap());
            if (ticketed) caps.add(securityTicketCap());
            write(bindResponse(caps));
            event("bound " + serviceName + (reliable ? " reliable" : "") + (ticketed ? " ticketed" : ""));
        }

        private void attach(Socket s) throws IOException {
            lower = s;
            lowerOut = s.getOutputStream();
            detachedAt = -1;
        }

        private byte[] bindCap() {
            Out rec = new Out();
            rec.u16(serviceId).u8(serviceVersion).u8(0).u8(0);
            byte[] name = serviceName.getBytes(StandardCharsets.US_ASCII);
            rec.varLen(name.length).bytes(name);
            Out data = new Out().varLen(1).varData(rec.toByteArray());
            return cap(1, data.toByteArray());
        }

        /** Next wanted = received + 1; a fresh reconnect ticket each time. */
        private byte[] reliabilityCap() {
            synchronized (byTicket) {
                if (reconnectTicket != null) byTicket.remove(hex(reconnectTicket));
                reconnectTicket = new byte[16];
                random.nextBytes(reconnectTicket);
                byTicket.put(hex(reconnectTicket), this);
            }
            Out d = new Out();
            d.u8(1).u8(1).u8(1).varData(new byte[] { 5, 0 }).u8(1).varData(new byte[] { 5, 0 });
            d.u32(received + 1).u8(1).u8(1).varData(reconnectTicket).varLen(0);
            return cap(5, d.toByteArray());
        }

        private byte[] securityTicketCap() {
            securityTicket = new byte[12];
            random.nextBytes(securityTicket);
            return cap(6, new Out().u8(0).varData(securityTicket).toByteArray());
        }

        synchronized boolean resume(Socket s, BindRequest req) throws IOException {
            if (ended) { refuse(s, "session ended"); return false; }
            if (ticketed && (req.securityTicket == null || !Arrays.equals(req.securityTicket, securityTicket))) {
                refuse(s, "resume with a wrong security ticket");
                return false;
            }
            int next = req.nextMessageNumber;
            if (next < unackedHead || next > unackedHead + unacked.size()) {
                refuse(s, "resume asks for packet " + next + ", front holds " + unackedHead + ".." + (unackedHead + unacked.size() - 1));
                return false;
            }
            if (lower != null) {
                // The client saw a loss the front did not: the new connection takes over.
                Socket old = lower;
                lower = null;
                closeQuietly(old);
            }
            for (int i = unackedHead; i < next; i++) unacked.removeFirst();
            unackedHead = next;
            attach(s);
            acked = received;
            List<byte[]> caps = new ArrayList<>();
            caps.add(reliabilityCap());
            // The answer and the replayed packets go out in one write, as one TCP segment.
            Out all = new Out().bytes(bindResponse(caps));
            int replayed = 0;
            for (byte[][] p : unacked) {
                all.bytes(build(p[0][0], p[1]));
                replayed++;
            }
            write(all.toByteArray());
            event("resumed client wants " + next + ", front wanted " + (received + 1) + ", replayed " + replayed
                    + ", channel opens carried " + req.channelOpens);
            if (closeAfterResume) {
                closeAfterResume = false;
                drop(false);
            }
            return true;
        }

        /** One client packet. False when the session is finished on this connection. */
        boolean received(Socket s, Buf p) throws IOException {
            int cmd = p.cmd;
            if (cmd == 10 || cmd == 11) {
                int delta = cmd == 11 ? p.varInt() : 0;
                synchronized (this) {
                    if (reliable) received++;
                    ack(delta);
                }
                toUpstream(realtimeChannel, p.rest());
            } else if (cmd == 3 || cmd == 4) {
                p.u8(); // no header extensions
                int sub = p.u8();
                if (cmd == 3) {
                    synchronized (this) {
                        finishing = true;
                        write(new Out().u8(4).u8(0).u8(sub).u8(0).packet());
                        write(new Out().u8(3).u8(0).u8(sub).u8(0).packet());
                    }
                    event("finished (sub-command " + sub + ")");
                    end("finished");
                    return false;
                }
            } else if (cmd == 5 || cmd == 6 || cmd == 8 || cmd == 9) {
                headerExtensions(p);
                if (cmd == 6) openChannel(p);
                else if (cmd == 8) {
                    int ch = p.varInt();
                    p.u8(); p.u8();
                    int reason = p.u16(), sub = p.u16();
                    event("channel " + ch + " closed by the client (" + reason + "/" + sub + ")");
                    closeUpstream(ch, false);
                } else if (cmd == 9) {
                    p.u8();
                    int ch = p.varInt();
                    toUpstream(ch, p.rest());
                }
            } else {
                throw new IOException("unexpected command " + cmd);
            }
            synchronized (this) {
                if (reliable && received - acked > 5) sendCounted(5, new byte[0]);
            }
            return true;
        }

        private void headerExtensions(Buf p) throws IOException {
            List<Integer> ext = new ArrayList<>();
            int n = 0, b;
            do {
                b = p.u8();
                for (int bit = 0; bit < 7; bit++, n++) if ((b & (1 << bit)) != 0) ext.add(n);
            } while ((b & 0x80) != 0);
            for (int e : ext) {
                if (e != 3) throw new IOException("header extension " + e + " not served");
                int opts = p.u8();
                int delta = (opts & 2) != 0 ? p.varInt() : 0;
                synchronized (this) {
                    if ((opts & 1) != 0) received++;
                    ack(delta);
                }
            }
        }

        private void ack(int delta) throws IOException {
            if (delta > unacked.size())
                throw new IOException("client acknowledges " + delta + " packets, " + unacked.size() + " held");
            for (int i = 0; i < delta; i++) unacked.removeFirst();
            unackedHead += delta;
        }

        private void openChannel(Buf p) throws IOException {
            int svc = p.u16();
            int ch = p.varInt();
            p.u8(); // sequenced
            int mode = p.u8();
            p.u8(); p.u8();
            Buf open = new Buf(-1, p.bytes(p.varInt()));
            open.u8(); // header version
            String dest = new String(open.bytes(open.varInt()), StandardCharsets.US_ASCII);
            int protocol = open.u16();
            int status = 0, sub = 0;
            Socket up = null;
            if (svc != serviceId) {
                status = 1;
            } else {
                int colon = dest.lastIndexOf(':');
                try {
                    up = new Socket();
                    up.connect(new InetSocketAddress(dest.substring(0, colon), Integer.parseInt(dest.substring(colon + 1))), 5000);
                    up.setTcpNoDelay(true);
                } catch (UnknownHostException e) {
                    status = 2; sub = 3;
                } catch (IOException | RuntimeException e) {
                    status = 2; sub = 4;
                }
            }
            Out r = new Out().varLen(ch).u16(status).u16(sub).u8(0).u8(0).varLen(0);
            synchronized (this) {
                if (status == 0) {
                    upstreams.put(ch, up);
                    realtime.put(ch, mode == 2);
                    if (mode == 2) realtimeChannel = ch;
                }
                sendCounted(7, r.toByteArray());
            }
            if (status != 0) {
                closeQuietly(up);
                event("open refused " + dest + " (status " + status + "/" + sub + ")");
                return;
            }
            event("opened " + dest + " protocol " + protocol + " channel " + ch + (mode == 2 ? " realtime" : ""));
            final Socket upstream = up;
            Thread t = new Thread(() -> pumpUpstream(ch, upstream), "CgpFront-upstream");
            t.setDaemon(true);
            t.start();
        }

        private void toUpstream(int ch, byte[] data) throws IOException {
            Socket up;
            synchronized (this) {
                up = upstreams.get(ch);
            }
            if (up == null) throw new IOException("data for channel " + ch + " which is not open");
            try {
                up.getOutputStream().write(data);
            } catch (IOException e) {
                closeUpstream(ch, true);
            }
        }

        /** Session server to client: while the lower is gone the packets are only held. */
        private void pumpUpstream(int ch, Socket up) {
            byte[] buf = new byte[8192];
            try {
                InputStream in = up.getInputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    byte[] data = Arrays.copyOf(buf, n);
                    synchronized (this) {
                        if (ended) return;
                        if (Boolean.TRUE.equals(realtime.get(ch))) sendCounted(10, data);
                        else sendCounted(9, new Out().u8(0).varLen(ch).bytes(data).toByteArray());
                    }
                }
            } catch (IOException e) {
                // closed below
            }
            closeUpstream(ch, true);
        }

        private synchronized void closeUpstream(int ch, boolean tellClient) {
            Socket up = upstreams.remove(ch);
            if (up == null) return;
            closeQuietly(up);
            if (tellClient && !ended) {
                event("session server closed channel " + ch);
                sendCounted(8, new Out().varLen(ch).u8(0).u8(0).u16(0).u16(0).toByteArray());
            }
        }

        /** Numbers and holds a packet (when reliable), then writes it if the lower is there. */
        private void sendCounted(int cmd, byte[] body) {
            if (reliable) unacked.add(new byte[][] { { (byte) cmd }, body });
            write(build((byte) cmd, body));
        }

        /** The packet bytes, carrying the acknowledgement due now. */
        private byte[] build(byte cmd, byte[] body) {
            int delta = reliable ? received - acked : 0;
            acked += delta;
            Out o = new Out();
            if (cmd == 10 || cmd == 11) {
                if (delta > 0) o.u8(11).varLen(delta);
                else o.u8(10);
            } else if (reliable) {
                o.u8(cmd).u8(0x08).u8(delta > 0 ? 3 : 1);
                if (delta > 0) o.varLen(delta);
            } else {
                o.u8(cmd).u8(0);
            }
            return o.bytes(body).packet();
        }

        private synchronized void write(byte[] packet) {
            if (lower == null) return;
            try {
                lowerOut.write(packet);
                lowerOut.flush();
            } catch (IOException e) {
                lowerLost(lower, e);
            }
        }

        synchronized void lowerLost(Socket s, Exception e) {
            if (lower != s || ended || finishing) {
                closeQuietly(s);
                return;
            }
            lower = null;
            detachedAt = System.currentTimeMillis();
            closeQuietly(s);
            event("detached: " + e);
            if (!reliable || ttlSeconds <= 0) end("not held (" + (reliable ? "TTL 0" : "no reliability") + ")");
        }

        void drop(boolean reset) {
            Socket s;
            synchronized (this) {
                s = lower;
                if (s == null || ended) return;
                lower = null;
                detachedAt = System.currentTimeMillis();
            }
            if (reset) try { s.setSoLinger(true, 0); } catch (IOException e) { }
            closeQuietly(s);
            event((reset ? "dropped" : "closed") + " the lower connection");
            if (!reliable || ttlSeconds <= 0) end("not held (" + (reliable ? "TTL 0" : "no reliability") + ")");
        }

        synchronized boolean expiredAt(long now) {
            return !ended && lower == null && detachedAt >= 0 && now - detachedAt > ttlSeconds * 1000L;
        }

        void end(String why) {
            List<Socket> ups;
            Socket s;
            synchronized (this) {
                if (ended) return;
                ended = true;
                ups = new ArrayList<>(upstreams.values());
                upstreams.clear();
                s = lower;
                lower = null;
            }
            synchronized (byTicket) {
                if (reconnectTicket != null) byTicket.remove(hex(reconnectTicket));
            }
            sessions.remove(this);
            for (Socket u : ups) closeQuietly(u);
            closeQuietly(s);
            event("session ended: " + why);
        }
    }

    // ---- the client's bind request ----

    private static final class BindRequest {
        boolean reliability;
        int reconnectFlags;
        byte[] reconnectTicket = new byte[0];
        int nextMessageNumber;
        int channelOpens;
        byte[] securityTicket;
        String serviceName;
        int serviceId, serviceVersion;

        BindRequest(Buf p) throws IOException {
            p.u8(); p.u8(); p.u8(); // extensions byte and packet number: zero in a bind
            int count = p.varInt();
            for (int i = 0; i < count; i++) {
                Buf c = new Buf(-1, p.bytes(p.varInt()));
                int endpoint = c.u16(), id = c.u16();
                c.u8(); c.u8();
                if (endpoint != 0) continue;
                if (id == 1) {
                    int n = c.varInt();
                    for (int k = 0; k < n; k++) {
                        Buf rec = new Buf(-1, c.bytes(c.varInt()));
                        int sid = rec.u16(), ver = rec.u8();
                        rec.u8(); rec.u8();
                        String name = new String(rec.bytes(rec.varInt()), StandardCharsets.US_ASCII);
                        if (name.endsWith("TcpProxyService") && serviceName == null) {
                            serviceName = name;
                            serviceId = sid;
                            serviceVersion = ver;
                        }
                    }
                } else if (id == 5) {
                    reliability = true;
                    c.u8(); c.u8(); c.u8(); c.bytes(c.varInt()); c.u8(); c.bytes(c.varInt());
                    nextMessageNumber = c.u32();
                    reconnectFlags = c.u8();
                    c.u8(); // ticket version
                    reconnectTicket = c.bytes(c.varInt());
                    channelOpens = c.varInt();
                } else if (id == 6) {
                    c.u8(); // ticket type
                    securityTicket = c.bytes(c.varInt());
                }
            }
        }
    }

    // ---- encoding ----

    private static byte[] cap(int id, byte[] data) {
        Out o = new Out().varLen(6 + data.length).u16(0).u16(id).u8(0).u8(0).bytes(data);
        return o.toByteArray();
    }

    /** The signature, then the bind response. */
    private static byte[] bindResponse(List<byte[]> caps) {
        Out o = new Out().u8(2).u8(0).u8(0).u8(0).varLen(caps.size());
        for (byte[] c : caps) o.bytes(c);
        return new Out().bytes(SIGNATURE).bytes(o.packet()).toByteArray();
    }

    private static Buf readPacket(DataInputStream in) throws IOException {
        int b0 = in.read();
        if (b0 < 0) throw new EOFException("lower connection ended");
        int len = b0;
        if ((b0 & 0x80) != 0) len = (b0 & 0x7f) | (in.readUnsignedByte() << 7);
        if (len < 1) throw new IOException("empty packet");
        byte[] p = new byte[len];
        in.readFully(p);
        return new Buf(p[0] & 0xff, Arrays.copyOfRange(p, 1, len));
    }

    private static final class Buf {
        final int cmd;
        final byte[] b;
        int pos;

        Buf(int cmd, byte[] b) { this.cmd = cmd; this.b = b; }

        int u8() throws IOException {
            if (pos >= b.length) throw new IOException("packet too short");
            return b[pos++] & 0xff;
        }
        int u16() throws IOException { return u8() | (u8() << 8); }
        int u32() throws IOException { return u16() | (u16() << 16); }
        int varInt() throws IOException {
            int f = u8();
            return (f & 0x80) == 0 ? f : (f & 0x7f) | (u8() << 7);
        }
        byte[] bytes(int n) throws IOException {
            if (n < 0 || pos + n > b.length) throw new IOException("packet too short");
            byte[] r = Arrays.copyOfRange(b, pos, pos + n);
            pos += n;
            return r;
        }
        byte[] rest() { byte[] r = Arrays.copyOfRange(b, pos, b.length); pos = b.length; return r; }
    }

    private static final class Out extends ByteArrayOutputStream {
        Out u8(int v) { write(v); return this; }
        Out u16(int v) { return u8(v & 0xff).u8((v >> 8) & 0xff); }
        Out u32(int v) { return u16(v & 0xffff).u16((v >>> 16) & 0xffff); }
        Out varLen(int v) {
            if ((v & 0x7f) != v) return u8((v & 0x7f) | 0x80).u8((v >> 7) & 0xff);
            return u8(v);
        }
        Out bytes(byte[] d) { write(d, 0, d.length); return this; }
        Out varData(byte[] d) { return varLen(d.length).bytes(d); }
        /** This buffer (command first) with its length prefix. */
        byte[] packet() { return new Out().varLen(size()).bytes(toByteArray()).toByteArray(); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static void closeQuietly(Socket s) {
        if (s != null) try { s.close(); } catch (IOException e) { }
    }
}
