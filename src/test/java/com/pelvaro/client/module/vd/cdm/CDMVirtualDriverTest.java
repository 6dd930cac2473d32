/*
 * Exercises CDMVirtualDriver without a session. driver() builds it from a profile, swaps in a
 * VirtualStream whose writes land in sent, and maps drive C onto a temp directory holding an
 * 8-byte hello.txt. Each request is hand-built with the pk/u16/str/add helpers and fed through
 * req(), and the reply bytes are checked at fixed offsets. A reply's first byte is the request's
 * first byte with 0x80 set, so open (1) answers 0x81 and read (3) answers 0x83. The status words
 * are 0 on every successful path asserted here.
 */
package com.pelvaro.client.module.vd.cdm;

import static org.junit.Assert.*;

import com.pelvaro.client.Localization;
import com.pelvaro.client.icaprofile.LightweightICAProfile;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.client.util.OffsetableOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CDM: server requests on channel CTXCDM fed to CDMVirtualDriver; its replies captured. */
@RunWith(RobolectricTestRunner.class)
public class CDMVirtualDriverTest {
    File sd;
    CDMVirtualDriver vd;
    /**
     * Collects every byte the driver writes through the overridden writeBytes; req() clears it
     * before each request.
     */
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    VirtualStream vs;

    @Before
    public void sdCard() throws Exception {
        // A fresh temp directory is made before each test, so no test sees files another created;
        // "hello sd" is the 8 bytes the read asserts expect.
        sd = Files.createTempDirectory("sdcard").toFile();
        Files.write(new File(sd, "hello.txt").toPath(), "hello sd".getBytes(StandardCharsets.US_ASCII));
    }

    /** initialize() with DriveEnabled/DriveWriteAccess as InMemoryICAFile sends them for
     *  none/full/read-only; drive C ("/sdcard" in the code) is mapped to the temp dir. */
    void driver(boolean enabled, boolean write) throws Exception {
        LightweightICAProfile p = new LightweightICAProfile();
        p.putProperty("DriveEnabled", String.valueOf(enabled));
        p.putProperty("DriveWriteAccess", String.valueOf(write));
        Localization.configureLocale(p); // as ReceiverViewActivity.launchConnection does
        vd = new CDMVirtualDriver();
        vd.initialize(p);
        ICA30WinstationDriver wd = new ICA30WinstationDriver();
        // Only writeBytes is overridden, so outgoing replies are captured while requests still
        // enter through consumeData and are counted by available().
        vs = new VirtualStream(10, wd, 65536, false) {
            @Override public void writeBytes(byte[] b, int o, int l) { sent.write(b, o, l); }
        };
        set(VirtualDriver.class, "vStream", vs);
        set(CDMVirtualDriver.class, "wd", wd);
        // cdmContext is null when drives are disabled (noAccessMapsNoDrive checks this), so the
        // mapping is only made when enabled; the write flag passed is the DriveWriteAccess value
        // just put into the profile.
        if (enabled) {
            CDMContext ctx = (CDMContext) get("cdmContext");
            ctx.setMappingInfo('C', sd.getPath(), false, false, p.getBooleanProperty("DriveWriteAccess", true), false);
        }
    }

    /**
     * c names the declaring class because getDeclaredField only finds fields declared on that
     * exact class; vStream is declared on VirtualDriver, not on CDMVirtualDriver.
     */
    void set(Class<?> c, String n, Object v) throws Exception {
        Field f = c.getDeclaredField(n); f.setAccessible(true); f.set(vd, v);
    }

    Object get(String n) throws Exception {
        Field f = CDMVirtualDriver.class.getDeclaredField(n); f.setAccessible(true); return f.get(vd);
    }

    /** Feeds one request and returns what the driver wrote back. */
    byte[] req(ByteArrayOutputStream b) throws Exception {
        sent.reset();
        // processCommand is called until the stream is drained, so a command that left bytes
        // unread would keep the loop spinning until the test timeout; close produces no reply
        // bytes at all.
        vs.consumeData(b.toByteArray(), 0, b.size());
        while (vs.available() > 0) vd.processCommand();
        return sent.toByteArray();
    }

    /**
     * u16 writes each value little-endian, low byte first, so 513 becomes 01 02; str takes its
     * count from the string length, which equals the byte count only for ASCII.
     */
    static ByteArrayOutputStream pk(int... v) { ByteArrayOutputStream b = new ByteArrayOutputStream(); for (int x : v) b.write(x); return b; }
    static ByteArrayOutputStream u16(ByteArrayOutputStream b, int... v) { for (int x : v) { b.write(x); b.write(x >> 8); } return b; }
    static ByteArrayOutputStream str(ByteArrayOutputStream b, String s) { b.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length()); return b; }
    static ByteArrayOutputStream add(ByteArrayOutputStream b, int v) { b.write(v); return b; }
    static int u16(byte[] r, int o) { return (r[o] & 0xFF) | (r[o + 1] & 0xFF) << 8; }

    /**
     * Request layouts as sent here: open is 1,1, path length, access, path; create is 0,2, path
     * length, access, mode, three zero words, path; read and write are 3,3 or 4,4, context, two
     * zero words, then a count, with write's data after it.
     */
    byte[] open(String path, int access) throws Exception { return req(str(u16(pk(1, 1), path.length(), access), path)); }
    byte[] create(String path, int access, int mode) throws Exception { return req(str(u16(pk(0, 2), path.length(), access, mode, 0, 0, 0), path)); }
    byte[] read(int ctx, int n) throws Exception { return req(u16(u16(pk(3, 3), ctx, 0, 0), n)); }
    byte[] write(int ctx, String data) throws Exception { return req(str(u16(u16(pk(4, 4), ctx, 0, 0), data.length()), data)); }
    void close(int ctx) throws Exception { assertEquals(0, req(u16(pk(2, 5), ctx)).length); }

    @Test(timeout = 20000)
    public void fullAccessOpensReadsCreatesWritesAndFinds() throws Exception {
        driver(true, true);
        // Open reply: context handle at offset 2, status at 4.
        byte[] r = open("C:\\hello.txt", 0);
        assertEquals(0x81, r[0] & 0xFF);
        assertEquals("status", 0, u16(r, 4));
        int ctx = u16(r, 2);
        // Read reply: bytes read at 8, status at 10, data from 12; asking for 64 returns the whole
        // 8-byte file.
        r = read(ctx, 64);
        assertEquals(0x83, r[0] & 0xFF);
        assertEquals("bytes read", 8, u16(r, 8));
        assertEquals("status", 0, u16(r, 10));
        assertEquals("hello sd", new String(r, 12, 8, StandardCharsets.US_ASCII));
        close(ctx);

        r = create("C:\\new.txt", 1, 1);
        assertEquals(0x80, r[0] & 0xFF);
        assertEquals("status", 0, u16(r, 4));
        ctx = u16(r, 2);
        // Write reply: count written at offset 4, status at 6.
        r = write(ctx, "abc");
        assertEquals(0x84, r[0] & 0xFF);
        assertEquals("written", 3, u16(r, 4));
        assertEquals("status", 0, u16(r, 6));
        close(ctx);
        assertEquals("abc", new String(Files.readAllBytes(new File(sd, "new.txt").toPath()), StandardCharsets.US_ASCII));

        // Find-first is 5,6, words 4 and 512, a one-byte entry limit of 10, then the pattern. Its
        // reply has the count at byte 8 and entries from 9; two files plus . and .. make 4, within
        // the limit.
        r = req(str(add(u16(pk(5, 6), 4, 512), 10), "C:\\*"));
        assertEquals(0x85, r[0] & 0xFF);
        assertEquals("entries incl. . and ..", 4, r[8]);
        String names = new String(r, 9, r.length - 9, StandardCharsets.US_ASCII).toLowerCase();
        assertTrue(names, names.contains("hello.txt") && names.contains("new.txt"));
    }

    /** A file's write time goes out as its local wall-clock time, in summer time too. */
    @Test(timeout = 20000)
    public void summerTimeFileKeepsItsLocalTime() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default zone is swapped for one with summer time and restored in finally, so later
        // tests keep their zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
        try {
            driver(true, true);
            assertTrue(new File(sd, "hello.txt").setLastModified(java.time.LocalDateTime.of(2026, 7, 15, 0, 30, 10)
                    .atZone(java.time.ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli()));
            // Finding a single file name returns one entry; its first word (offset 9) is the time
            // and the next word (offset 11) the date.
            byte[] r = req(str(add(u16(pk(5, 6), 12, 512), 10), "C:\\hello.txt"));
            assertEquals("entries", 1, r[8]);
            // Time packs hour<<11 | minute<<5 | second/2, so 00:30:10 gives 0<<11 | 30<<5 | 5, and
            // a one-hour slip in the zone conversion would change the hour field. The date packs
            // its year field<<9 | month<<5 | day the same way.
            assertEquals("00:30:10", 30 << 5 | 5, u16(r, 9));
            assertEquals("2026-07-15", 46 << 9 | 7 << 5 | 15, u16(r, 11));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    /** A listing longer than the server's count comes back in pieces, every entry exactly once. */
    @Test(timeout = 20000)
    public void findInPiecesListsEveryEntryOnce() throws Exception {
        driver(true, true);
        for (String n : new String[] { "a.txt", "b.txt", "c.txt" }) new File(sd, n).createNewFile();
        List<String> names = new ArrayList<>();
        // An entry limit of 2 forces the six-entry listing to come back in several replies.
        byte[] r = req(str(add(u16(pk(5, 6), 4, 512), 2), "C:\\*"));
        for (int i = 0; i < 10; i++) {
            // Each entry has a 12-byte head whose bytes 10 and 11 hold two name lengths s and l.
            // When l is nonzero the name is the second string, after s bytes; otherwise it is the
            // first. The next entry starts 12+s+l bytes on.
            for (int n = r[8], o = 9; n > 0; n--) {
                int s = r[o + 10], l = r[o + 11];
                names.add(new String(r, o + 12 + (l > 0 ? s : 0), l > 0 ? l : s, StandardCharsets.US_ASCII).toLowerCase());
                o += 12 + s + l;
            }
            // A nonzero status at offset 6 ends the listing; otherwise find-next (6,7) is sent
            // with the handle from offset 2 of the last reply. The cap of 10 rounds stops a
            // listing that never ends.
            if (u16(r, 6) != 0) break;
            r = req(add(u16(pk(6, 7), u16(r, 2), 512), 2));
        }
        assertEquals("end status", 4609, u16(r, 6));
        // Sorting removes any dependence on directory order, while a repeated or missing name
        // still fails the list comparison.
        Collections.sort(names);
        assertEquals(Arrays.asList(".", "..", "a.txt", "b.txt", "c.txt", "hello.txt"), names);
    }

    @Test(timeout = 20000)
    public void readOnlyRefusesWritesButReads() throws Exception {
        driver(true, false);
        // With write access off, open with access 2 and create both answer 1283 and no file
        // appears, while open with access 0 and a read still succeed.
        assertEquals("open for write", 1283, u16(open("C:\\hello.txt", 2), 4));
        assertEquals("create", 1283, u16(create("C:\\new.txt", 1, 1), 4));
        assertFalse(new File(sd, "new.txt").exists());
        byte[] r = open("C:\\hello.txt", 0);
        assertEquals(0, u16(r, 4));
        assertEquals(8, u16(read(u16(r, 2), 64), 8));
    }

    @Test(timeout = 20000)
    public void noAccessMapsNoDrive() throws Exception {
        driver(false, true);
        assertNull(get("cdmContext"));
        OffsetableOutputStream out = new OffsetableOutputStream();
        vd.addInitResponseData(out);
        byte[] b = out.toByteArray();
        assertEquals("drive count", 0, u16(b, 0));
        vd.setDisplay(null); // as ICAStack.makeVirtualDriver does
        vs.endConsuming(0, null);
        // run() executes on the test thread, so the 20-second timeout fails the test if it does
        // not return.
        vd.run(); // ends at once and shuts the driver down
    }

    @Test(timeout = 20000)
    public void missingFileTraversalAndUnknownCommand() throws Exception {
        driver(true, true);
        // Open answers 520 for a missing file and 776 for a path that climbs above the mapped
        // root; a read on a context never opened answers 1283 at the read status offset 10.
        assertEquals("not found", 520, u16(open("C:\\nope.txt", 0), 4));
        assertEquals("above the root", 776, u16(open("C:\\..\\etc\\x", 0), 4));
        assertEquals("unknown context", 1283, u16(read(0x1234, 4), 10));
        try {
            // An unknown command byte 0x7F gets no status reply; it comes out of processCommand as
            // a ProtocolException.
            req(pk(0x7F, 1));
            fail("unknown command accepted");
        } catch (ProtocolException expected) {
        }
    }
}
