/*
 * A plain stand-in for the remote session server: TCP on loopback. It speaks the server side
 * of the protocol as the client's code reads and writes it (notes/session-protocol.md,
 * notes/graphics.md): detect string, INIT_REQUEST at level 6, the client's init responses,
 * INIT_CONNECT per module, then RFrame frames (len16 + payload). Once connected it sends the
 * server's name (this machine's host name) as client data (SET_CLIENT_DATA, key CTXSRVR). It
 * draws a small screen on the graphics channel (solid fill, a 2x2 bitmap, one glyph of text),
 * logs the keyboard and mouse packets it receives, and answers every session on CFLIC with a
 * refusal (code 2).
 * Encryption: level 0 (default) sends plain frames; level 1 (constructor arg / second main arg)
 * speaks EncryptProtocolDriver's framing when the client loaded it: a header byte per frame
 * (0 plain, 1 XOR-encrypted), the key asked with frame byte 2, the client's `04 00 seed` reply,
 * then the XOR chain both ways (p0 = c0^last^seed, pi = ci^c(i-1)^seed, last from seed|0x43).
 * Levels 2-5 speak SecureICAProtocolDriver's framing (notes/crypto.md): a header byte per frame
 * (0 plain, 1 RC5-encrypted); the server's public frame (header 2: 11 u16 parameters, public-key
 * offset/length and DH-parameter offset/length, then its DH public value and BER DH parameters;
 * prime of 64 bytes at level 2, 128 at 3-5, from the JDK's DH parameter cache); the client's
 * `03 01 00 06 00 len16 y` reply; then RC5-CBC (JSAFE stand-in, "RC5-0x10-32-<rounds>/CBC/NoPad")
 * both ways in auth mode, the IV restarting each packet, with the keys and IVs cut from the
 * shared secret as DiffieHellmanValues does and the driver's own padding (last byte = pad count).
 * CFCSP1 (setting cspMessage, or the sixth main argument as text): after connect the message
 * goes to the client's CSP driver in parts of cspPartSize bytes, each with the 32-byte header of
 * eight little-endian ints (uType, uFunc, uLen, fRetReq, uTotalNo, uPartNo, dwLen, dwRetVal);
 * the client's reply parts (virtual writes on that channel) are joined the same way into
 * cspReplies, and a part out of sequence drops the reply being joined.
 * Options: offerResize (graphics INIT version 3 listing capability 8, capabilities update; a
 * client's update `3A .. 19` is answered with a new INIT at the width and height it asks for);
 * drop() resets the connection as a failed network does, and the next one is a new session.
 * No mode change (headers 4/5) is sent unless dataModeSwitch is set: then, right after the key
 * exchange, a header-5 frame carries [5][host write IV][host read IV][random][random ^ secret]
 * (under the auth keys at levels 3-5, in the clear at level 2 where the client has no data keys),
 * the server writes with the data keys (its key = the client's data-decrypt key, its IV the host
 * write IV) and, once the client's one-byte `05` acknowledgement arrives, reads with the client's
 * data-encrypt key and the host read IV; at level 2 data mode is clear both ways (header 1, no pad).
 * Init level (constructor arg / third main arg): 6 by default; above 6 the INIT_REQUEST carries the
 * host capability list (hostCapabilities: namespace 0, count, offset 4, then len16 id16 data per
 * entry; by default reducers Mark2+V3, IntelliMouse wheel, channel monitoring, high throughput and
 * long names). The client's answering list is read from its WD init response (at the offset the WD
 * body gives) into clientCapabilities; INIT_CONNECT then repeats the host entries the client
 * answered. High-throughput framing (a flags byte before each frame's data, both ways) is used when
 * the client answered the high-throughput capability with both support bits. Channel monitoring:
 * client pings (3F 09 01 ...) are answered with 3F 01 02 after pingDelayMs; ping() asks the client.
 * Compression (expander level, constructor arg / fourth main arg, capped at what the client offered
 * in its WD body): 2 = Mark2 (this side reduces with the client's Mark2Reducer, the client sends
 * plain), 3/4 = V3 both ways (the client's Reducer/V3Expander pair; virtual writes go through the
 * V3 channel coders), anything else pass-through.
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
    /** Encryption level this stand-in speaks (0 plain, 1 EncryptProtocolDriver). */
    public final int encryptionLevel;
    /** Level-1 state: header bytes in use, key received, seed and chaining bytes. */
    private volatile boolean level1;
    private volatile boolean keyed;
    public volatile int seed = -1;
    private byte lastSent, lastReceived;
    /** Client WD commands that arrived XOR-encrypted (header 1) and were decrypted here. */
    public final List<byte[]> decrypted = new CopyOnWriteArrayList<>();
    /** Levels 2-5 state: header bytes in use, shared secret agreed, the cut keys and IVs. */
    private volatile boolean secure;
    public volatile boolean secureKeyed;
    private java.math.BigInteger dhP, dhX;
    private byte[] sEncKey, sEncIV, sDecKey, sDecIV;
    private int sEncRounds = 12, sDecRounds = 12;
    /** The shared secret z (left-padded to the prime's length) once agreed. */
    public volatile byte[] sharedSecret;
    /** CFCSP1: the bound channel, the message sent after connect (when set), its part size. */
    public volatile int cspChannel = -1;
    public volatile byte[] cspMessage;
    public volatile int cspPartSize = 8;
    /** CFCSP1: each reply joined from the client's parts, in order of arrival. */
    public final LinkedBlockingQueue<byte[]> cspReplies = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream cspIn = new ByteArrayOutputStream();
    private ByteArrayOutputStream cspJoined;
    private int cspNext;
    /** Offer capability 8 (capabilities update) in a version-3 graphics INIT and resize on request. */
    public volatile boolean offerResize;
    /** Sizes {width, height} the client asked for in capabilities updates, in order. */
    public final List<int[]> resizeRequests = new CopyOnWriteArrayList<>();
    private int twSession = 1;
    /** Level sent in INIT_REQUEST: 6, or above 6 with the host capability list. */
    public volatile int initLevel = 6;
    /** Compression asked for in INIT_CONNECT: 2 Mark2, 3/4 V3, anything else none. */
    public volatile int expanderLevel = 0;
    /** Host capability entries (len16 id16 data each) offered above init level 6. */
    public volatile List<byte[]> hostCapabilities = defaultCapabilities(20, 150, 250);
    /** The client's answering capability entries, by id, from its WD init response. */
    public final java.util.Map<Integer, byte[]> clientCapabilities = new java.util.concurrent.ConcurrentHashMap<>();
    /** What the client's WD body offered: reducer power, expander power, expander level (-1 before). */
    public volatile int clientReducerPow2 = -1, clientExpanderPow2 = -1, clientExpanderLevel = -1;
    /** The compression level put in INIT_CONNECT, and whether high-throughput framing is on. */
    public volatile int compressionLevel;
    public volatile boolean highThroughput;
    /** Milliseconds before a client ping request is answered. */
    public volatile int pingDelayMs;
    /** Levels 2-5: send the data-mode switch (header 5) after the key exchange. */
    public volatile boolean dataModeSwitch;
    /** The data-mode switch carries a check value that is not random ^ secret (the client must refuse it). */
    public volatile boolean dataModeWrongSecret;
    /** Set once the client acknowledged the data-mode switch. */
    public volatile boolean dataMode;
    private volatile boolean secureClearOut, secureClearIn;
    private byte[] pendingDecKey, pendingDecIV;
    private com.pelvaro.client.module.Mark2Reducer mark2Out;
    private com.pelvaro.client.module.Reducer v3Out;
    private com.pelvaro.client.module.V3Expander v3In;
    private com.pelvaro.client.module.wd.VirtualWriteQueue v3Queue;

    public SessionServer(int port, boolean refuseLicence) throws IOException {
        this(port, refuseLicence, 0);
    }

    public SessionServer(int port, boolean refuseLicence, int encryptionLevel) throws IOException {
        if (encryptionLevel < 0 || encryptionLevel > 5)
            throw new IllegalArgumentException("encryption level " + encryptionLevel + " not served");
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.refuseLicence = refuseLicence;
        this.encryptionLevel = encryptionLevel;
    }

    /** As above, with the init level (6, or above 6 with capabilities) and the expander level for INIT_CONNECT. */
    public SessionServer(int port, boolean refuseLicence, int encryptionLevel, int initLevel, int expanderLevel)
            throws IOException {
        this(port, refuseLicence, encryptionLevel);
        this.initLevel = initLevel;
        this.expanderLevel = expanderLevel;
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
        int level = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        int init = args.length > 2 ? Integer.parseInt(args[2]) : 6;
        int expander = args.length > 3 ? Integer.parseInt(args[3]) : 0;
        SessionServer s = new SessionServer(port, true, level, init, expander);
        s.dataModeSwitch = args.length > 4 && args[4].equals("datamode");
        if (args.length > 5) s.cspMessage = args[5].getBytes("UTF-8");
        System.out.println("session stand-in listening on 127.0.0.1:" + s.getPort() + ", encryption level " + level
                + ", init level " + init + ", expander level " + expander + (s.dataModeSwitch ? ", data mode" : ""));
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
        level1 = false;
        keyed = false;
        secure = false;
        secureKeyed = false;
        seed = -1;
        encryptLoaded = false;
        cspIn.reset();
        cspJoined = null;
        resetOptionState();
        byte[] detect = { 0x7F, 0x7F, 0x49, 0x43, 0x41, 0x00 };
        o.write(detect);
        o.flush();
        byte[] echo = new byte[6];
        in.readFully(echo);
        log("detect echoed: " + toHex(echo, 0, 6));
        events.add("detect");
        // INIT_REQUEST: the level, then the host capability list above level 6.
        o.write(initRequest());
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
            if ((m[3] & 0xff) == 2) parseWdOffer(m);
            if ((m[3] & 0xff) == 4 && m.length > 36 && (m[36] & 0xff) == 11) encryptLoaded = true;
            if ((m[2] & 0xff) == 0) break;
        }
        events.add("init-responses");
        log("CTXTW channel " + twChannel + ", CFLIC channel " + licChannel + ", encrypt " + encryptLoaded);

        // INIT_CONNECT per module.
        for (int i = 0; i < modules.size(); i++) {
            byte[] m = modules.get(i);
            int cls = m[3] & 0xff;
            byte[] p = cls == 2 ? wdInitConnect() : new byte[12];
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
        startCompression();
        // Wait for 04 00 00.
        byte[] cr = new byte[3];
        in.readFully(cr);
        if (cr[0] != 4) throw new IOException("expected connect response, got " + toHex(cr, 0, 3));
        log("connected");
        events.add("connected");

        if (encryptionLevel == 1 && encryptLoaded) {
            // Ask for the key (header byte 2) and read frames until the `04 00 seed` reply.
            level1 = true;
            sendRaw(new byte[] { 0x02 });
            while (!keyed) {
                int len = u16(in);
                byte[] f = new byte[len];
                in.readFully(f);
                if (readFrame(f)) return;
            }
        } else if (encryptionLevel >= 2 && encryptLoaded) {
            secure = true;
            sendRaw(publicFrame());
            while (!secureKeyed) {
                int len = u16(in);
                byte[] f = new byte[len];
                in.readFully(f);
                if (readFrame(f)) return;
            }
            if (dataModeSwitch) sendDataModeSwitch();
        } else if (encryptionLevel >= 1) {
            log("client loaded no Encrypt driver: plain session");
        }

        // The user is logged in: the server's name as client data (CTXSRVR).
        sendClientData("CTXSRVR", InetAddress.getLocalHost().getHostName());

        if (twChannel >= 0) {
            sendVirtual(twChannel, offerResize ? resizableScreen() : SCREEN);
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
        if (cspMessage != null && cspChannel >= 0) {
            sendCspMessage(cspMessage, cspPartSize);
            log("CFCSP1 message of " + cspMessage.length + " bytes sent on channel " + cspChannel);
        }

        // Framed from now on.
        while (true) {
            int len = u16(in);
            byte[] f = new byte[len];
            in.readFully(f);
            if (readFrame(f)) return;
        }
    }

    /** One client frame: the level-1 header (if in use), then its WD commands. */
    private boolean readFrame(byte[] f) {
        if (secure) return readSecureFrame(f);
        if (!level1) return readCommands(f);
        if (f.length == 0) return false;
        int h = f[0] & 0xff;
        byte[] p = java.util.Arrays.copyOfRange(f, 1, f.length);
        if (h == 4 && f.length == 3 && f[1] == 0) {
            synchronized (this) {
                seed = f[2] & 0xff;
                lastSent = lastReceived = (byte) (seed | 0x43);
                keyed = true;
            }
            log("encryption key received, seed " + String.format("%02X", seed));
            events.add("key");
            return false;
        }
        if (h == 0) return readCommands(p);
        if (h == 1 && keyed && p.length > 0) {
            byte sd = (byte) seed;
            byte lastC = p[p.length - 1];
            for (int i = p.length - 1; i > 0; i--) p[i] ^= p[i - 1] ^ sd;
            p[0] ^= lastReceived ^ sd;
            lastReceived = lastC;
            int before = received.size();
            boolean ended = readCommands(p);
            for (int i = before; i < received.size(); i++) decrypted.add(received.get(i));
            return ended;
        }
        log("unexpected level-1 frame " + toHex(f, 0, f.length));
        return false;
    }

    /** Header 2 frame: 11 u16 parameters, offsets/lengths (relative to the byte after the header), y, DH BER. */
    private byte[] publicFrame() throws IOException {
        boolean zeroData = encryptionLevel == 2;
        int primeBytes = zeroData ? 64 : 128;
        try {
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("DH");
            g.initialize(primeBytes * 8);
            javax.crypto.spec.DHParameterSpec spec =
                    ((javax.crypto.interfaces.DHPublicKey) g.generateKeyPair().getPublic()).getParams();
            dhP = spec.getP();
            java.math.BigInteger base = spec.getG();
            dhX = new java.math.BigInteger(primeBytes * 8 - 2, new java.security.SecureRandom()).setBit(primeBytes * 8 - 3);
            byte[] y = fixed(base.modPow(dhX, dhP), primeBytes);
            ByteArrayOutputStream seq = new ByteArrayOutputStream();
            derInt(seq, dhP);
            derInt(seq, base);
            ByteArrayOutputStream ber = new ByteArrayOutputStream();
            ber.write(0x30);
            derLen(ber, seq.size());
            seq.writeTo(ber);
            byte[] ab = ber.toByteArray();
            int keyLen = zeroData ? 0 : 16;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(2);
            // Version, DHUnique, Prime, AuthEncKL, AuthDecKL, DataEncKL, DataDecKL, AuthEncR, AuthDecR, DataEncR, DataDecR
            int[] v = { 1, 0, primeBytes, 16, 16, keyLen, keyLen, 12, 12, 12, 12 };
            for (int x : v) w16(b, x);
            int head = 22 + 8;
            w16(b, head); w16(b, y.length); w16(b, head + y.length); w16(b, ab.length);
            b.write(y, 0, y.length);
            b.write(ab, 0, ab.length);
            log("public frame sent: prime " + primeBytes + " bytes, data keys " + keyLen);
            return b.toByteArray();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** One client frame at levels 2-5: 0 plain, 3 the client's public value, 1 RC5. */
    private boolean readSecureFrame(byte[] f) {
        if (f.length == 0) return false;
        int h = f[0] & 0xff;
        byte[] p = java.util.Arrays.copyOfRange(f, 1, f.length);
        try {
            if (h == 0) return readCommands(p);
            if (h == 3 && p.length >= 6) {
                int n = u16(p, 4);
                java.math.BigInteger yc = new java.math.BigInteger(1, java.util.Arrays.copyOfRange(p, 6, 6 + n));
                int len = (dhP.bitLength() + 7) / 8;
                byte[] z = fixed(yc.modPow(dhX, dhP), len);
                // As DiffieHellmanValues: 16 client-decrypt (auth), 16 client-encrypt (auth),
                // [2 x data keys], 8 secret, then client auth IV decrypt, auth IV encrypt.
                int dataKey = encryptionLevel == 2 ? 0 : 16;
                int ivOff = 32 + 2 * dataKey + 8;
                synchronized (this) {
                    sEncKey = java.util.Arrays.copyOfRange(z, 0, 16);
                    sDecKey = java.util.Arrays.copyOfRange(z, 16, 32);
                    sEncIV = java.util.Arrays.copyOfRange(z, ivOff, ivOff + 8);
                    sDecIV = z.length >= ivOff + 16 ? java.util.Arrays.copyOfRange(z, ivOff + 8, ivOff + 16) : sEncIV;
                    sharedSecret = z;
                    secureKeyed = true;
                }
                log("client public value received; shared secret " + z.length + " bytes");
                events.add("key");
                return false;
            }
            if ((h == 4 || h == 5) && p.length == 0 && pendingDecKey != null) {
                synchronized (this) {
                    // The client's acknowledgement: what follows it uses the data keys.
                    if (encryptionLevel == 2) secureClearIn = true;
                    else { sDecKey = pendingDecKey; sDecIV = pendingDecIV; }
                    pendingDecKey = null;
                    dataMode = true;
                }
                log("data mode acknowledged");
                events.add("data-mode");
                return false;
            }
            if (h == 1 && secureKeyed) {
                byte[] plain = secureClearIn ? p : unpad(rc5(false, p));
                int before = received.size();
                boolean ended = readCommands(plain);
                for (int i = before; i < received.size(); i++) decrypted.add(received.get(i));
                return ended;
            }
        } catch (IOException e) {
            log("bad secure frame: " + e);
            return false;
        }
        log("unexpected secure frame " + toHex(f, 0, f.length));
        return false;
    }

    /** RC5-CBC of one packet, the IV restarting per packet (as the client's RC5 clones). */
    private byte[] rc5(boolean encrypt, byte[] data) throws IOException {
        try {
            int rounds = encrypt ? sEncRounds : sDecRounds;
            com.rsa.jsafe.JSAFE_SymmetricCipher c = com.rsa.jsafe.JSAFE_SymmetricCipher
                    .getInstance("RC5-0x10-32-" + rounds + "/CBC/NoPad", "Java");
            com.rsa.jsafe.JSAFE_SecretKey k = c.getBlankKey();
            byte[] key = encrypt ? sEncKey : sDecKey;
            byte[] iv = encrypt ? sEncIV : sDecIV;
            k.setSecretKeyData(key, 0, key.length);
            c.setIV(iv, 0, iv.length);
            byte[] out = new byte[c.getOutputBufferSize(data.length)];
            int n;
            if (encrypt) {
                c.encryptInit(k, new java.security.SecureRandom());
                n = c.encryptUpdate(data, 0, data.length, out, 0);
                n += c.encryptFinal(out, n);
            } else {
                c.decryptInit(k, new java.security.SecureRandom());
                n = c.decryptUpdate(data, 0, data.length, out, 0);
                n += c.decryptFinal(out, n);
            }
            return n == out.length ? out : java.util.Arrays.copyOf(out, n);
        } catch (Exception e) {
            throw new IOException("RC5: " + e, e);
        }
    }

    /** The driver's padding: up to the next multiple of 8 (a full block when aligned), last byte = count. */
    private static byte[] pad(byte[] in) {
        int pad = 8 - (in.length & 7);
        byte[] out = java.util.Arrays.copyOf(in, in.length + pad);
        out[out.length - 1] = (byte) pad;
        return out;
    }

    private static byte[] unpad(byte[] in) throws IOException {
        int pad = in.length == 0 ? 0 : in[in.length - 1] & 0xff;
        if (pad < 1 || pad > 8 || pad > in.length) throw new IOException("padding " + pad);
        return java.util.Arrays.copyOf(in, in.length - pad);
    }

    private static byte[] fixed(java.math.BigInteger v, int n) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[n];
        int copy = Math.min(b.length, n);
        System.arraycopy(b, b.length - copy, out, n - copy, copy);
        return out;
    }

    private static void derLen(ByteArrayOutputStream b, int n) {
        if (n < 0x80) b.write(n);
        else if (n < 0x100) { b.write(0x81); b.write(n); }
        else { b.write(0x82); b.write(n >> 8); b.write(n); }
    }

    private static void derInt(ByteArrayOutputStream b, java.math.BigInteger v) {
        byte[] e = v.toByteArray();
        b.write(0x02);
        derLen(b, e.length);
        b.write(e, 0, e.length);
    }

    /** Splits one frame into client WD commands; returns true when the session has ended. */
    private boolean readCommands(byte[] f) {
        f = inbound(f);
        int i = 0;
        boolean ended = false;
        while (i < f.length) {
            int cmd = f[i] & 0xff;
            int n;
            switch (cmd) {
            case 0x0D: n = 6; break;                                  // mouse x16 y16 status
            case 0x2F: n = 3; break;                                  // virtual write 0: chan byte
            case 0x05: case 0x30: case 0x3F: case 0x3D: n = 2 + u8(f, i + 1); break; // 3D: wheel
            case 0x31: case 0x3A: case 0x3C: case 0x06: case 0x3B: case 0x44:
                n = 3 + u16(f, i + 1); break;
            case 0x32: n = 4; break;                                  // ack chan win16
            case 0x37: n = 2; break;                                  // LEDs
            default: n = f.length - i;                                // unknown: the rest
            }
            n = Math.min(n, f.length - i);
            byte[] c = java.util.Arrays.copyOfRange(f, i, i + n);
            received.add(c);
            if (cmd == 0x3F) pingFromClient(c);
            if (cmd == 0x3C) log("keyboard " + toHex(c, 0, c.length));
            else if (cmd == 0x0D) log("mouse " + toHex(c, 0, c.length));
            else if (cmd == 0x05) { log("terminate ack " + toHex(c, 0, c.length)); ended = true; }
            else if (cspChannel >= 0 && (cmd == 0x2F || cmd == 0x30 || cmd == 0x31)
                    && u8(c, cmd - 0x2E) == cspChannel) cspData(c, cmd - 0x2D);
            else log("client " + toHex(c, 0, c.length));
            if (offerResize && cmd == 0x3A && c.length >= 17 && c[3] == 0x19) resize(c);
            i += n;
        }
        if (ended) events.add("terminated");
        return ended;
    }

    /** Sends one CFCSP1 part: the 32-byte header and its data. */
    public void sendCspPart(int totalNo, int partNo, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int[] head = { 0, 0, data.length + 32, 1, totalNo, partNo, data.length, 0 };
        for (int x : head) w32(b, x);
        b.write(data, 0, data.length);
        sendVirtual(cspChannel, b.toByteArray());
    }

    /** Sends a CFCSP1 message in parts of at most partSize bytes (one empty part for no bytes). */
    public void sendCspMessage(byte[] msg, int partSize) throws IOException {
        int total = Math.max(1, (msg.length + partSize - 1) / partSize);
        for (int i = 0; i < total; i++) {
            int from = i * partSize;
            sendCspPart(total, i + 1, java.util.Arrays.copyOfRange(msg, from, Math.min(msg.length, from + partSize)));
        }
    }

    /** Client CFCSP1 bytes from offset off of a virtual write: parts are joined into cspReplies. */
    private void cspData(byte[] c, int off) {
        cspIn.write(c, off, c.length - off);
        byte[] a = cspIn.toByteArray();
        int p = 0;
        while (a.length - p >= 32) {
            int total = s32(a, p + 16), part = s32(a, p + 20), len = s32(a, p + 24);
            if (len < 0 || a.length - p - 32 < len) break;
            if (part == 1) {
                cspJoined = new ByteArrayOutputStream();
                cspNext = 1;
            }
            if (cspJoined != null && part == cspNext && part <= total) {
                cspJoined.write(a, p + 32, len);
                cspNext++;
                if (part == total) {
                    cspReplies.add(cspJoined.toByteArray());
                    log("CFCSP1 reply of " + cspJoined.size() + " bytes in " + total + " parts");
                    events.add("csp-reply");
                    cspJoined = null;
                }
            } else {
                log("CFCSP1 part " + part + "/" + total + " out of sequence: dropped");
                cspJoined = null;
            }
            p += 32 + len;
        }
        cspIn.reset();
        cspIn.write(a, p, a.length - p);
    }

    /** SCREEN with a version-3 INIT: the same drawing after a capability list holding capability 8. */
    private byte[] resizableScreen() {
        byte[] init = initV3(64, 48);
        byte[] b = new byte[init.length + SCREEN.length - 18];
        System.arraycopy(init, 0, b, 0, init.length);
        System.arraycopy(SCREEN, 18, b, init.length, SCREEN.length - 18);
        return b;
    }

    /**
     * Graphics INIT version 3, 24-bit, w x h (UIntXY `10yyyyyy y8 x16BE`), the cache sizes of
     * SCREEN, then u16 0, capsOffset 0 and the list `00 count off16` with `size16 id16` = 4, 8.
     */
    private byte[] initV3(int w, int h) {
        int session = twSession++;
        return new byte[] { (byte) 0x90, 3, (byte) session, (byte) (session >> 8), 0, 0, 5,
                (byte) (0x80 | (h >> 8) & 0x3F), (byte) h, (byte) (w >> 8), (byte) w,
                0x14, 0x0A, (byte) 0x80, (byte) 0x80, 0x04, 0x00, 0x00,
                0, 0, 0, 0, 0, 1, 4, 0, 4, 0, 8, 0 };
    }

    /** A capabilities update (3A len16 19 00 len16 caps16 00 00 mode depth w16 h16 ...): INIT at that size. */
    private void resize(byte[] c) {
        int w = u16(c, 13), h = u16(c, 15);
        resizeRequests.add(new int[] { w, h });
        log("capabilities update: " + w + "x" + h);
        try {
            sendVirtual(twChannel, initV3(w, h));
        } catch (IOException e) {
            log("resize failed: " + e);
        }
    }

    /** Drops the connection with a reset (SO_LINGER 0), as a failed network does. */
    public void drop() throws IOException {
        Socket s = socket;
        if (s != null) {
            s.setSoLinger(true, 0);
            s.close();
            log("connection dropped");
        }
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

    /** Sends SET_CLIENT_DATA (59): the 7-byte ASCII key, a separator byte, then the value, zero-ended. */
    public void sendClientData(String key, String value) throws IOException {
        byte[] v = value.getBytes("US-ASCII");
        int l = 8 + v.length + 1;
        byte[] p = new byte[3 + l];
        p[0] = 0x3B;
        p[1] = (byte) l;
        p[2] = (byte) (l >> 8);
        System.arraycopy(key.getBytes("US-ASCII"), 0, p, 3, 7);
        System.arraycopy(v, 0, p, 11, v.length);
        sendFrame(p);
        log("client data " + key + " = " + value);
    }

    /** Sends one frame; at level 1 with header 0 (before the key) or 1 and the XOR chain. */
    public synchronized void sendFrame(byte[] payload) throws IOException {
        payload = outbound(payload);
        if (secure) {
            byte[] p;
            if (secureKeyed) {
                byte[] c = secureClearOut ? payload : rc5(true, pad(payload));
                p = new byte[c.length + 1];
                p[0] = 1;
                System.arraycopy(c, 0, p, 1, c.length);
            } else {
                p = new byte[payload.length + 1];
                System.arraycopy(payload, 0, p, 1, payload.length);
            }
            payload = p;
        } else if (level1) {
            byte[] p = new byte[payload.length + 1];
            System.arraycopy(payload, 0, p, 1, payload.length);
            if (keyed && payload.length > 0) {
                byte sd = (byte) seed;
                p[0] = 1;
                p[1] ^= lastSent ^ sd;
                for (int i = 2; i < p.length; i++) p[i] ^= p[i - 1] ^ sd;
                lastSent = p[p.length - 1];
            }
            payload = p;
        }
        sendRaw(payload);
    }

    private synchronized void sendRaw(byte[] payload) throws IOException {
        OutputStream o = out;
        byte[] f = new byte[payload.length + 2];
        f[0] = (byte) payload.length;
        f[1] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 2, payload.length);
        o.write(f);
        o.flush();
    }

    private synchronized void resetOptionState() {
        clientCapabilities.clear();
        clientReducerPow2 = clientExpanderPow2 = clientExpanderLevel = -1;
        compressionLevel = 0;
        highThroughput = false;
        dataMode = false;
        secureClearOut = secureClearIn = false;
        pendingDecKey = pendingDecIV = null;
        sEncRounds = sDecRounds = 12;
        mark2Out = null;
        v3Out = null;
        v3In = null;
    }

    /** One capability entry: len16 id16 then the data. */
    public static byte[] capability(int id, byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        w16(b, 4 + data.length);
        w16(b, id);
        b.write(data, 0, data.length);
        return b.toByteArray();
    }

    /** Channel monitoring (id 6): version 1, repeat delay (s), flags (2 on, 4 mouse feedback), thresholds (ms). */
    public static byte[] channelMonitorCapability(int delay, int lower, int upper) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        w16(b, 1); w16(b, delay); w32(b, 2 | 4); w16(b, lower); w16(b, upper);
        return capability(6, b.toByteArray());
    }

    /** Reducers Mark2+V3 (id 2), IntelliMouse wheel (id 4), channel monitoring, high throughput (id 16), long names (id 9). */
    public static List<byte[]> defaultCapabilities(int delay, int lower, int upper) {
        List<byte[]> l = new CopyOnWriteArrayList<>();
        l.add(capability(2, new byte[] { 2 | 4, 0 }));
        l.add(capability(4, new byte[] { 1, 0 }));
        l.add(channelMonitorCapability(delay, lower, upper));
        l.add(capability(16, new byte[] { 3, 0, 0, 0, (byte) 0xB4, 0x05, 0, 0 }));
        l.add(capability(9, new byte[0]));
        return l;
    }

    /** Capability list: namespace 0, count, offset16 4 to the first entry, then the entries. */
    private static byte[] capabilityList(List<byte[]> entries) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(entries.size());
        w16(b, 4);
        for (byte[] e : entries) b.write(e, 0, e.length);
        return b.toByteArray();
    }

    private byte[] initRequest() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(initLevel);
        if (initLevel > 6) {
            byte[] caps = capabilityList(hostCapabilities);
            b.write(caps, 0, caps.length);
        }
        byte[] p = b.toByteArray();
        byte[] r = new byte[3 + p.length];
        r[1] = (byte) p.length;
        r[2] = (byte) (p.length >> 8);
        System.arraycopy(p, 0, r, 3, p.length);
        return r;
    }

    /**
     * The WD init response after its 36-byte header: serial, date, flags, text modes (count, offset),
     * buffer sizes, product, serial, bindings (count, offset) = 40 bytes; then reducer power,
     * expander power, 0, expander level; then the capability list length and offset.
     */
    private void parseWdOffer(byte[] m) {
        if (m.length < 82) return;
        clientReducerPow2 = m[76];
        clientExpanderPow2 = m[77];
        clientExpanderLevel = u16(m, 80);
        if (initLevel > 6 && m.length >= 86) {
            int len = u16(m, 82), off = u16(m, 84);
            if (len >= 4 && off + len <= m.length) {
                int n = m[off + 1] & 0xff;
                int e = off + u16(m, off + 2);
                for (int k = 0; k < n && e + 4 <= off + len; k++) {
                    int el = u16(m, e);
                    if (el < 4 || e + el > off + len) break;
                    clientCapabilities.put(u16(m, e + 2), java.util.Arrays.copyOfRange(m, e, e + el));
                    e += el;
                }
            }
            byte[] ht = clientCapabilities.get(16);
            highThroughput = ht != null && ht.length >= 8 && ht[4] == 3 && ht[5] == 0 && ht[6] == 0 && ht[7] == 0;
        }
        log("client offers reducer 2^" + clientReducerPow2 + ", expander 2^" + clientExpanderPow2 + ", level "
                + clientExpanderLevel + ", capabilities " + clientCapabilities.keySet() + (highThroughput ? ", high throughput" : ""));
    }

    /** The WD's INIT_CONNECT: [26] reducer power, [27] expander power, [28] max, [30] level, [32] caps len, [34] offset. */
    private byte[] wdInitConnect() {
        int level = expanderLevel;
        if (level == 2 || level == 3 || level == 4) {
            if (clientExpanderLevel >= 0 && clientExpanderLevel < level) level = clientExpanderLevel;
        }
        // A client that asked for no expander buffer (Compress off) gets no compression.
        if (level != 2 && level != 3 && level != 4 || clientExpanderPow2 <= 0) level = 0;
        compressionLevel = level;
        byte[] caps = new byte[0];
        if (initLevel > 6) {
            List<byte[]> agreed = new java.util.ArrayList<>();
            for (byte[] e : hostCapabilities) if (clientCapabilities.containsKey(u16(e, 2))) agreed.add(e);
            caps = capabilityList(agreed);
        }
        byte[] p = new byte[36 + caps.length];
        if (level != 0) {
            p[26] = (byte) (level >= 3 ? Math.max(clientReducerPow2, 0) : 0);
            p[27] = (byte) clientExpanderPow2;
            p[28] = 0x00; p[29] = 0x10; // 4096
            p[30] = (byte) level;
        }
        if (initLevel > 6) {
            p[32] = (byte) caps.length; p[33] = (byte) (caps.length >> 8);
            p[34] = 36;
            System.arraycopy(caps, 0, p, 36, caps.length);
        }
        log("INIT_CONNECT: compression level " + level + " (reducer 2^" + p[26] + ", expander 2^" + p[27] + ")");
        return p;
    }

    /** This side's pair of the client's reducer/expander for the level in INIT_CONNECT. */
    private synchronized void startCompression() {
        if (compressionLevel == 2) {
            mark2Out = new com.pelvaro.client.module.Mark2Reducer();
            mark2Out.init(clientExpanderPow2, 4096);
        } else if (compressionLevel == 3 || compressionLevel == 4) {
            v3Out = new com.pelvaro.client.module.Reducer();
            v3Out.ActivateReducer(clientExpanderPow2, 4096, compressionLevel);
            v3Queue = new com.pelvaro.client.module.wd.VirtualWriteQueue();
            v3In = new com.pelvaro.client.module.V3Expander();
            v3In.init(Math.max(clientReducerPow2, 0), 4096);
        }
    }

    /** Compresses one outgoing frame's WD data and puts the high-throughput flags byte (0) before it. */
    private byte[] outbound(byte[] payload) throws IOException {
        byte[] out = payload;
        if (mark2Out != null) {
            int n = mark2Out.reduce(payload, 0, payload.length, 0, 0, true);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int i = 0; i < n; i++) b.write(mark2Out.buffers()[i], mark2Out.offsets()[i], mark2Out.lengths()[i]);
            out = b.toByteArray();
        } else if (v3Out != null) {
            byte[] buf = new byte[16384];
            com.pelvaro.client.module.RedExOutputBuffer ob = new com.pelvaro.client.module.RedExOutputBuffer(buf, 0, buf.length);
            com.pelvaro.client.module.wd.WDContext ctx = new com.pelvaro.client.module.wd.WDContext(null) {
                @Override public int getMaxVirtualWriteLength() { return 65536; }
            };
            com.pelvaro.client.module.wd.HighThroughputContext ht = new com.pelvaro.client.module.wd.HighThroughputContext();
            boolean partial;
            if (payload.length > 4 && payload[0] == 0x31 && u16(payload, 1) == payload.length - 3) {
                // A virtual write goes to the coder of its channel; the client puts its header back.
                v3Queue.addWrite(payload[3] & 0xff, payload, 4, payload.length - 4);
                partial = v3Out.compressData(v3Queue, ob, ctx, ht);
            } else {
                partial = v3Out.compressData(payload, 0, payload.length, v3Queue, ob, ctx, ht);
            }
            v3Queue.compact();
            if (partial) throw new IOException("frame too large for one V3 packet");
            out = java.util.Arrays.copyOf(buf, ob.getLength());
        }
        if (highThroughput) {
            byte[] h = new byte[out.length + 1];
            System.arraycopy(out, 0, h, 1, out.length);
            out = h;
        }
        return out;
    }

    /** Strips the high-throughput header (flags, [bandwidth16], [round trip16]) and expands V3 data. */
    private byte[] inbound(byte[] f) {
        if (highThroughput && f.length > 0) {
            int flags = f[0] & 0xff;
            int skip = 1 + ((flags & 0x10) != 0 ? 2 : 0) + ((flags & 0x08) != 0 ? 2 : 0);
            f = java.util.Arrays.copyOfRange(f, Math.min(skip, f.length), f.length);
        }
        if (v3In != null && f.length > 0) {
            int n = v3In.expand(f, 0, f.length);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[][] bufs = v3In.buffers();
            int[] offs = v3In.offsets(), lens = v3In.lengths();
            for (int i = 0; i < n; i++) b.write(bufs[i], offs[i], lens[i]);
            f = b.toByteArray();
        }
        return f;
    }

    /** Channel monitoring from the client: a request (type 1) is answered after pingDelayMs; a response (type 2) is noted. */
    private void pingFromClient(byte[] c) {
        int type = c.length > 2 ? c[2] & 0xff : -1;
        if (type == 1) {
            Thread t = new Thread(() -> {
                try {
                    if (pingDelayMs > 0) Thread.sleep(pingDelayMs);
                    sendFrame(new byte[] { 0x3F, 0x01, 0x02 });
                    events.add("ping-answered");
                } catch (Exception e) {
                    log("ping answer failed: " + e);
                }
            }, "SessionServer ping");
            t.setDaemon(true);
            t.start();
        } else if (type == 2) {
            events.add("ping-response");
        }
    }

    /** Asks the client for a ping response (3F 09 01, two zero delays). */
    public void ping() throws IOException {
        sendFrame(new byte[] { 0x3F, 0x09, 0x01, 0, 0, 0, 0, 0, 0, 0, 0 });
    }

    /** Header 5: the host IVs, a random value and random ^ secret; then this side writes with the data keys. */
    private synchronized void sendDataModeSwitch() throws IOException {
        byte[] z = sharedSecret;
        int dataKey = encryptionLevel == 2 ? 0 : 16;
        int secretOff = 32 + 2 * dataKey;
        java.security.SecureRandom r = new java.security.SecureRandom();
        byte[] writeIV = new byte[8], readIV = new byte[8], random = new byte[8];
        r.nextBytes(writeIV);
        r.nextBytes(readIV);
        r.nextBytes(random);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(5);
        b.write(writeIV, 0, 8);
        b.write(readIV, 0, 8);
        b.write(random, 0, 8);
        for (int i = 0; i < 8; i++) b.write(random[i] ^ z[secretOff + i] ^ (dataModeWrongSecret && i == 0 ? 1 : 0));
        byte[] buf = b.toByteArray();
        // Level 2 has no data keys: the client switches before decrypting and takes the buffer as is.
        byte[] body = encryptionLevel == 2 ? buf : rc5(true, pad(buf));
        byte[] frame = new byte[body.length + 1];
        frame[0] = 5;
        System.arraycopy(body, 0, frame, 1, body.length);
        sendRaw(frame);
        if (encryptionLevel == 2) {
            secureClearOut = true;
            pendingDecKey = new byte[0];
        } else {
            // The client decrypts with its data-decrypt key and the host write IV, and encrypts
            // with its data-encrypt key and the host read IV.
            sEncKey = java.util.Arrays.copyOfRange(z, 32, 48);
            sEncIV = writeIV;
            pendingDecKey = java.util.Arrays.copyOfRange(z, 48, 64);
            pendingDecIV = readIV;
        }
        log("data mode switch sent");
    }

    /** Binding list: count16 at the WD body's offset, then name[7] 0 chan16 each. */
    private void parseBindings(byte[] m) {
        for (int i = 36; i + 10 <= m.length; i++) {
            if (m[i + 7] != 0) continue;
            String n = cstr(m, i, 7).trim();
            int chan = u16(m, i + 8);
            if (n.equals("CTXTW") && i + 7 <= m.length && m[i] == 'C' && twChannel < 0 && chan < 32) twChannel = chan;
            if (n.equals("CFLIC") && m[i] == 'C' && licChannel < 0 && chan < 32) licChannel = chan;
            if (n.equals("CFCSP1") && cspChannel < 0 && chan < 32) cspChannel = chan;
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
    private static int s32(byte[] b, int i) { return u16(b, i) | (u16(b, i + 2) << 16); }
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
