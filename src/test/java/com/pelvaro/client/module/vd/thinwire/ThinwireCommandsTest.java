/*
 * Builds Thinwire command streams byte by byte with the S builder, runs each through TwHarness
 * onto a framebuffer, and reads pixels back. Every stream begins with INIT, which sets colour mode
 * and screen size and resets the builder's last point, because coordinates travel as deltas from
 * the previous one. Objects made with 0xA6 or the cache commands take handles 0, 1, 2 in creation
 * order, and later blits name them. Colours are 0xRRGGBB and the screen starts black, so box()
 * checks a shape's edges against BLACK.
 */
package com.pelvaro.client.module.vd.thinwire;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Graphics commands driven through ThinwireVirtualDriver/TwTwoDriver; pixels read back. */
@RunWith(RobolectricTestRunner.class)
public class ThinwireCommandsTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF, BLACK = 0, YELLOW = 0xFFFF00;

    /** Stream builder: coordinates are written as IntXY deltas from the last one (INIT resets to 0,0). */
    static final class S {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Last point written; c() encodes the next point relative to it, so tests that switch
         * drawing context set these fields by hand. Negative deltas keep their two's-complement
         * bits: dx = -28 writes FF E4, and the example's 801AFFE4 moves from (30,4) to (2,30).
         */
        int lx, ly;
        S h(String hex) { byte[] b = TwHarness.hex(hex); out.write(b, 0, b.length); return this; }
        S b(int... v) { for (int x : v) out.write(x); return this; }
        /** INIT: version 2, session 1, mode, w x h, cache 2^20, handles 2^10, max object 65536. */
        S init(int mode, int w, int hgt) { lx = ly = 0; b(0x90, 2, 1, 0, 0, 0, mode); uxy(w, hgt); return h("14 0A 808004 00 00"); }
        /** UIntXY in its 4-byte form. */
        S uxy(int x, int y) { return b(0x80 | (y >> 8 & 0x3F), y & 0xFF, x >> 8 & 0xFF, x & 0xFF); }
        /** Coordinate as an IntXY delta in its 4-byte form. */
        S c(int x, int y) { int dx = x - lx, dy = y - ly; lx = x; ly = y; return b(0x80 | (dy >> 8 & 0x3F), dy & 0xFF, dx >> 8 & 0xFF, dx & 0xFF); }
        /**
         * The 4-byte UIntXY: uxy(64, 48) gives 80 30 00 40, with 0x80 marking the form, y in the
         * low 6 bits of byte one plus byte two, and x in the last two bytes.
         */
        S rect(int x, int y, int w, int hgt) { c(x, y); return uxy(w, hgt); }
        S rgb(int c) { return b(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF); }
        S fill(int col, int x, int y, int w, int hgt) { b(0x9F); rgb(col); return rect(x, y, w, hgt); }
        /** New object (A6) with the given body bytes. */
        S obj(byte[] body) { b(0xA6); varUInt(body.length); out.write(body, 0, body.length); return this; }
        /**
         * Seven bits per byte, low group first, with the high bit set on every byte but the last:
         * 300 gives AC 02, and lengths under 128 take one byte.
         */
        S varUInt(int v) { while (v >= 0x80) { b(v & 0x7F | 0x80); v >>>= 7; } return b(v); }
        /**
         * 0xA1 blits a cached object: its handle as two little-endian bytes, then the destination
         * point as a delta.
         */
        S blitTrick(int handle, int x, int y) { b(0xA1, handle & 0xFF, handle >> 8); return c(x, y); }
        byte[] bytes() { return out.toByteArray(); }
    }

    /** Raw 24-bit bitmap object, pixels given as RGB ints. */
    static byte[] rawBitmap(int w, int h, int... px) {
        // Bitmap body: 0x01, then 0x05 (pixel format 5 in the low nibble, codec 0 in the high, as
        // rle() builds it), size minus one, then 3 RGB bytes per pixel in row order. A 2x2 bitmap
        // is 2 + 4 + 12 = 18 bytes.
        S s = new S().b(0x01, 0x05).uxy(w - 1, h - 1);
        for (int p : px) s.rgb(p);
        return s.bytes();
    }

    /**
     * A fresh harness per call, so tests share no screen or cache.
     */
    static TwHarness run(S s) throws Exception { return new TwHarness().run(s.bytes()); }

    /**
     * Checks two opposite inside corners and four outside neighbours; left and above are skipped
     * at x or y 0, where the neighbour would lie off screen.
     */
    static void box(TwHarness t, int col, int x, int y, int w, int h) throws Exception {
        assertEquals("inside " + x + "," + y, col, t.px(x, y));
        assertEquals("inside far corner", col, t.px(x + w - 1, y + h - 1));
        if (x > 0) assertEquals("left of box", BLACK, t.px(x - 1, y));
        if (y > 0) assertEquals("above box", BLACK, t.px(x, y - 1));
        assertEquals("right of box", BLACK, t.px(x + w, y + h - 1));
        assertEquals("below box", BLACK, t.px(x + w - 1, y + h));
    }

    /** The example picture of notes/graphics.md, byte for byte: INIT, fill, raw bitmap, cached blit, glyph, text out. */
    @Test
    public void initFillRawBitmapAndText() throws Exception {
        // INIT mode 05 with size 80300040 = 64x48, then a red fill at (4,4) 20x10. A 15-byte raw
        // bitmap uses the one-byte size 09 (two 3-bit fields of 1, so 2x2) and is blitted 26 px
        // right to (30,4). 99 sets FFFF00, the colour the 8-byte glyph object is drawn in at
        // (2,30).
        TwHarness t = new TwHarness().run("90 02 01000000 05 80300040 14 0A 808004 00 00"
                + "9F FF0000 80040004 800A0014"
                + "A6 0F 01 05 09 00FF0000 00FFFFFF FF000000"
                + "A1 0000 8000001A"
                + "99 FFFF00"
                + "A6 08 02 42 07 00 00 F0 0F FF"
                + "A4 801AFFE4 80030008 00 00 0100");
        assertEquals(64, t.fb().getWidth());
        assertEquals(48, t.fb().getHeight());
        box(t, RED, 4, 4, 20, 10);
        assertEquals(GREEN, t.px(30, 4));
        assertEquals(BLUE, t.px(31, 4));
        assertEquals(WHITE, t.px(30, 5));
        // glyph rows F0, 0F, FF at (2,30), transparent background
        assertEquals(YELLOW, t.px(2, 30));
        // (6,30) lies past the four set bits of row F0 and stays black because this text has no
        // opaque background; compare opaqueText.
        assertEquals(BLACK, t.px(6, 30));
        assertEquals(BLACK, t.px(2, 31));
        assertEquals(YELLOW, t.px(9, 31));
        assertEquals(YELLOW, t.px(9, 32));
        assertEquals(BLACK, t.px(10, 32));
    }

    @Test
    public void cachedBitmapBlittedTwice() throws Exception {
        S s = new S().init(5, 64, 48);
        s.obj(rawBitmap(2, 2, RED, GREEN, BLUE, WHITE));
        s.obj(rawBitmap(1, 1, YELLOW));
        // Handle 0 is drawn twice, so its cache entry must survive its first use.
        s.blitTrick(0, 10, 10).blitTrick(1, 40, 20).blitTrick(0, 50, 40);
        TwHarness t = run(s);
        for (int[] p : new int[][] {{10, 10}, {50, 40}}) {
            assertEquals(RED, t.px(p[0], p[1]));
            assertEquals(GREEN, t.px(p[0] + 1, p[1]));
            assertEquals(BLUE, t.px(p[0], p[1] + 1));
            assertEquals(WHITE, t.px(p[0] + 1, p[1] + 1));
        }
        box(t, YELLOW, 40, 20, 1, 1);
    }

    @Test
    public void screenToScreenCopy() throws Exception {
        S s = new S().init(5, 64, 48).fill(RED, 4, 4, 20, 10).fill(BLUE, 4, 4, 1, 1);
        // 0xA2 copies screen to screen: ROP byte, source rectangle, then destination point. The
        // blue source corner (4,4) lands at (30,20), and the copy spans (30,20) to (49,29).
        s.b(0xA2, 0xCC).rect(4, 4, 20, 10).c(30, 20);
        TwHarness t = run(s);
        assertEquals(BLUE, t.px(30, 20));
        assertEquals(RED, t.px(31, 20));
        assertEquals(RED, t.px(49, 29));
        assertEquals(BLACK, t.px(50, 29));
        assertEquals(BLACK, t.px(49, 30));
        assertEquals(RED, t.px(23, 13)); // source kept
        assertEquals(BLUE, t.px(4, 4));
    }

    @Test
    public void clippedSolidFill() throws Exception {
        S s = new S().init(5, 64, 48);
        // The clip makes the whole-screen fill paint only the 5x4 box, leaving (0,0) black.
        s.b(0x94).rect(10, 10, 5, 4);          // simple clip
        s.b(0x9D).rgb(GREEN).rect(0, 0, 64, 48); // clipped fill, new colour
        TwHarness t = run(s);
        box(t, GREEN, 10, 10, 5, 4);
        assertEquals(BLACK, t.px(0, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void jpegBitmap() throws Exception {
        BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0, 0, 255));
        g.fillRect(0, 0, 16, 8);
        g.dispose();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        S body = new S().b(0x01, 0x35).uxy(15, 7);
        body.out.write(jpg.toByteArray());
        S s = new S().init(5, 64, 48).obj(body.bytes()).blitTrick(0, 20, 20);
        TwHarness t = run(s);
        // (35,27) is the far corner of the 16x8 image placed at (20,20); the neighbours just
        // outside are checked below.
        for (int[] p : new int[][] {{20, 20}, {35, 27}}) {
            int v = t.px(p[0], p[1]);
            // JPEG is lossy, so each channel may differ by up to 8.
            assertEquals("R", 0, v >> 16 & 0xFF, 8);
            assertEquals("G", 0, v >> 8 & 0xFF, 8);
            assertEquals("B", 255, v & 0xFF, 8);
        }
        assertEquals(BLACK, t.px(36, 27));
        assertEquals(BLACK, t.px(19, 20));
    }

    @Test
    public void sixteenBitFillAndBitmap() throws Exception {
        // INIT mode 4 gives 16-bit colour. The fill's bytes 00 7C read as 0x7C00, all five red
        // bits of RGB555 set; E003 and 1F00 give 0x03E0 green and 0x001F blue.
        S s = new S().init(4, 64, 48);
        s.h("9F 007C").rect(2, 2, 3, 3);                 // RGB555 0x7C00, little-endian
        s.obj(new S().b(0x01, 0x04).uxy(1, 0).h("E003 1F00").bytes()); // raw format 4: green, blue
        s.blitTrick(0, 20, 20);
        TwHarness t = run(s);
        box(t, RED, 2, 2, 3, 3);
        assertEquals(GREEN, t.px(20, 20));
        assertEquals(BLUE, t.px(21, 20));
    }

    @Test
    public void saveAndRestoreScreenBits() throws Exception {
        S s = new S().init(5, 64, 48).fill(RED, 5, 5, 10, 10);
        // The saved area is (0,0) to (19,19). Restoring it after the blue fill brings back the red
        // box, while (20,20), just outside, stays blue.
        s.b(0xB1, 3).rect(0, 0, 20, 20);   // save key 3
        s.fill(BLUE, 0, 0, 64, 48);
        s.b(0xB2, 3);                      // restore and free
        TwHarness t = run(s);
        box(t, RED, 5, 5, 10, 10);
        assertEquals(BLUE, t.px(20, 20));
        assertEquals(BLUE, t.px(63, 0));
    }

    /** Short IntXY/UIntXY forms and deltas: each coordinate is relative to the last one read. */
    @Test
    public void coordinateFormsAndDeltas() throws Exception {
        S s = new S().init(5, 64, 48);
        s.h("9F FF0000 05 1A");         // IntXY x-only 5 -> (5,0); UIntXY 3-bit: w=2, h=3
        s.h("9F 00FF00 23 11");         // IntXY y-only +3 -> (5,3); w=1, h=2
        s.h("9F 0000FF 5F 0A 42 07"); // IntXY 5-bit x -1, 8-bit y +10 -> (4,13); UIntXY 01: h=2, w=7
        s.h("9F FFFFFF 7E 14 41 04");   // IntXY 5-bit y -2, 8-bit x +20 -> (24,11); UIntXY 01: h=1, w=4
        TwHarness t = run(s);
        assertEquals(RED, t.px(5, 0));
        assertEquals(RED, t.px(6, 2));
        assertEquals(BLACK, t.px(7, 0));
        assertEquals(GREEN, t.px(5, 3));
        assertEquals(BLUE, t.px(4, 13));
        assertEquals(BLUE, t.px(10, 14));
        assertEquals(BLACK, t.px(11, 14));
        box(t, WHITE, 24, 11, 4, 1);
    }

    @Test
    public void screenToScreenInvert() throws Exception {
        S s = new S().init(5, 64, 48).fill(RED, 4, 4, 20, 10);
        // NOTSRCCOPY inverts the source, so FF0000 becomes 00FFFF.
        s.b(0xA2, 0x33).rect(4, 4, 20, 10).c(30, 20);   // NOTSRCCOPY
        TwHarness t = run(s);
        box(t, 0x00FFFF, 30, 20, 20, 10);
        // Copies from (30,20) to (4,4), up and left of the source, with the same result.
        S up = new S().init(5, 64, 48).fill(RED, 30, 20, 20, 10);     // destination above the source
        up.b(0xA2, 0x33).rect(30, 20, 20, 10).c(4, 4);
        box(run(up), 0x00FFFF, 4, 4, 20, 10);
    }

    /** Screen-to-screen with a brush on the same row moving right (PATCOPY), and WHITENESS. */
    @Test
    public void screenToScreenPatcopyRightAndWhiteness() throws Exception {
        S s = new S().init(5, 64, 48).fill(RED, 4, 4, 20, 10);
        s.b(0x96).rgb(GREEN);
        // PATCOPY ignores the source pixels and paints the brush over (10,4) to (29,13); the red
        // source left of x=10 stays.
        s.b(0xA2, 0xF0).rect(4, 4, 20, 10).c(10, 4);   // PATCOPY
        s.b(0xA2, 0xFF).rect(0, 0, 2, 2).c(30, 20);    // WHITENESS
        TwHarness t = run(s);
        assertEquals(RED, t.px(9, 13));
        assertEquals(GREEN, t.px(10, 4));
        assertEquals(GREEN, t.px(29, 13));
        assertEquals(BLACK, t.px(30, 13));
        box(t, WHITE, 30, 20, 2, 2);
    }

    @Test
    public void brushFillAndRop3Bitblt() throws Exception {
        S s = new S().init(5, 64, 48).fill(RED, 20, 20, 4, 4);
        s.b(0x96).rgb(GREEN);                          // solid brush
        s.b(0xA3, 0xF0).rect(5, 5, 4, 4);              // PATCOPY
        // PATINVERT XORs the brush into the destination: FF0000 ^ 00FF00 = FFFF00. Column 22 lies
        // outside the 2x4 box.
        s.b(0xA3, 0x5A).rect(20, 20, 2, 4);            // PATINVERT over red
        s.obj(rawBitmap(1, 1, BLUE));
        // The byte 0x00 and the two-byte handle 0 name the cached bitmap. SRCINVERT gives FF0000 ^
        // 0000FF = FF00FF at (23,20), and (23,21), below the 1x1 bitmap, stays red.
        s.b(0xA3, 0x66, 0x00, 0, 0).c(23, 20);         // SRCINVERT, cached bitmap 0
        TwHarness t = run(s);
        box(t, GREEN, 5, 5, 4, 4);
        assertEquals(YELLOW, t.px(20, 20));
        assertEquals(YELLOW, t.px(21, 23));
        assertEquals(RED, t.px(22, 20));
        assertEquals(0xFF00FF, t.px(23, 20));
        assertEquals(RED, t.px(23, 21));
    }

    @Test
    public void opaqueText() throws Exception {
        // Unlike the example stream, the text box here is filled with the 0x9A colour, blue, and
        // the glyph is drawn in the 0x99 colour, yellow.
        S s = new S().init(5, 64, 48).b(0x98).b(0x9A).rgb(BLUE).b(0x99).rgb(YELLOW);
        s.obj(TwHarness.hex("02 42 07 00 00 F0 0F FF"));
        // The box is (0,20) 16x8 with the glyph at (2,22); (6,22) is bit 4 of row F0, which is
        // clear, so it shows blue.
        s.b(0xA4).rect(0, 20, 16, 8).b(0).c(2, 22).b(0, 0);
        TwHarness t = run(s);
        assertEquals(YELLOW, t.px(2, 22));
        assertEquals(BLUE, t.px(6, 22));
        assertEquals(BLUE, t.px(0, 20));
        assertEquals(BLUE, t.px(15, 27));
        assertEquals(BLACK, t.px(16, 27));
        assertEquals(BLACK, t.px(15, 28));
    }

    @Test
    public void complexClipRegion() throws Exception {
        S r = new S().b(0x05).uxy(4, 4).b(0);
        // The region's points are deltas too; its running point is set to (10,10), where 0x95
        // places the region, so the second box's delta lands it at (30,20).
        r.lx = r.ly = 10;
        r.rect(30, 20, 5, 3);
        S s = new S().init(5, 64, 48).obj(r.bytes());
        s.b(0x95).c(10, 10).b(0, 0);
        // The full-screen fill paints only the two region boxes; (20,15), between them, stays
        // black.
        s.b(0x9D).rgb(GREEN).rect(0, 0, 64, 48);
        TwHarness t = run(s);
        box(t, GREEN, 10, 10, 4, 4);
        box(t, GREEN, 30, 20, 5, 3);
        assertEquals(BLACK, t.px(20, 15));
    }

    @Test
    public void drawPathStripsAndSegments() throws Exception {
        S s = new S().init(5, 64, 48);
        s.b(0xA5, 0x98).rgb(GREEN).b(0x0D).c(5, 40).b(0, 0, 0, 0x80 | 10);   // strip: 10 px right
        s.b(0xA5, 0x82).c(20, 20).b(0).c(25, 25).c(30, 25).c(35, 20);      // inline bezier: read, not drawn
        s.b(0xA5, 0x81).c(0, 0).b(0, 0).c(50, 5).c(50, 15);                // segment: vertical
        TwHarness t = run(s);
        assertEquals(GREEN, t.px(5, 40));
        assertEquals(GREEN, t.px(13, 40));
        assertEquals(BLACK, t.px(16, 40));
        assertEquals(BLACK, t.px(5, 41));
        assertEquals(GREEN, t.px(50, 5));
        assertEquals(GREEN, t.px(50, 13));
        assertEquals(BLACK, t.px(51, 10));
        assertEquals(BLACK, t.px(50, 17));
    }

    @Test
    public void offscreenSurfaceBlittedToScreen() throws Exception {
        S s = new S().init(5, 64, 48).fill(BLUE, 40, 40, 2, 2);
        // The screen's last point is saved here, reset to (0,0) for the new surface, and restored
        // after 0xB6 switches back, keeping the deltas aligned.
        int sx = s.lx, sy = s.ly;
        s.b(0xB4, 1).uxy(8, 8);                    // create surface 1 and switch to it
        s.lx = s.ly = 0;
        s.fill(RED, 0, 0, 8, 8).fill(GREEN, 1, 1, 1, 1);
        s.b(0xB6, 0);                              // back to the screen
        s.lx = sx; s.ly = sy;
        // 0x04 followed by 1,0 names surface 1 as the source. Its 8x8 red square with a green
        // pixel at (1,1) lands at (20,20); the screen's (0,0) stays black and the earlier blue
        // fill remains.
        s.b(0xA3, 0xCC, 0x04, 1, 0).c(20, 20);     // SRCCOPY from surface 1
        TwHarness t = run(s);
        assertEquals(BLACK, t.px(0, 0));
        assertEquals(RED, t.px(20, 20));
        assertEquals(GREEN, t.px(21, 21));
        assertEquals(RED, t.px(27, 27));
        assertEquals(BLACK, t.px(28, 27));
        assertEquals(BLUE, t.px(40, 40));
    }

    /** 16x2 24-bit, codec 1 (2D RLE) or 2 (photographic): row 0 one raw pixel + left run; row 1 one raw pixel + up run. */
    static TwHarness rle(int codec, String row0, String row1) throws Exception {
        // The second header byte packs codec<<4 | 5, so codec 1 gives 0x15 and codec 2 gives 0x25;
        // size 15,1 means 16x2.
        S b = new S().b(0x01, codec << 4 | 5).uxy(15, 1).h(row0).h(row1);
        return run(new S().init(5, 64, 48).obj(b.bytes()).blitTrick(0, 10, 10));
    }

    @Test
    public void rle2DBitmap() throws Exception {
        // Pixel bytes 0000FF are read as BGR, so red, and the run fills x 10 to 25; row 1 starts
        // green, and its up run copies red from row 0.
        TwHarness t = rle(1, "63 0E 0000FF", "E3 0E 00FF00");    // BGR pixels
        assertEquals(RED, t.px(10, 10));
        assertEquals(RED, t.px(25, 10));
        assertEquals(BLACK, t.px(26, 10));
        assertEquals(GREEN, t.px(10, 11));
        assertEquals(RED, t.px(25, 11));
    }

    @Test
    public void photographicRleBitmap() throws Exception {
        // FF0000 read as BGR gives blue; the left and up runs behave as in rle2DBitmap.
        TwHarness t = rle(2, "63 0E 80 FF0000", "E3 0E 80 00FF00");
        assertEquals(BLUE, t.px(10, 10));
        assertEquals(BLUE, t.px(25, 10));
        assertEquals(GREEN, t.px(10, 11));
        assertEquals(BLUE, t.px(25, 11));
        assertEquals(BLACK, t.px(26, 11));
    }

    @Test
    public void palettedBitmap() throws Exception {
        S s = new S().init(5, 64, 48);
        s.obj(TwHarness.hex("03 02 000000 FF0000 0000FF"));           // RGB palette, 3 entries
        // The palette (handle 0) holds black, red and blue, so indices 1,2,1,0 draw red, blue,
        // red, black.
        s.obj(new S().b(0x01, 0x03).uxy(3, 0).b(1, 2, 1, 0).bytes());  // raw 8-bit indices
        // After 0x01 come two handles, 0 and 1, naming both the palette and the index bitmap.
        s.b(0xA3, 0xCC, 0x01, 0, 0, 1, 0).c(30, 30);
        TwHarness t = run(s);
        assertEquals(RED, t.px(30, 30));
        assertEquals(BLUE, t.px(31, 30));
        assertEquals(RED, t.px(32, 30));
        assertEquals(BLACK, t.px(33, 30));
    }

    @Test
    public void memoryCacheExtendAndPurge() throws Exception {
        byte[] bm = rawBitmap(2, 1, RED, GREEN);
        // 0xA7 starts an object with only its first 5 bytes, and 0xA8 appends the rest; only the
        // joined bytes form the 2x1 bitmap blitted as handle 0.
        S s = new S().init(5, 64, 48).b(0xA7).varUInt(5);
        s.out.write(bm, 0, 5);
        s.b(0xA8).varUInt(bm.length - 5);
        s.out.write(bm, 5, bm.length - 5);
        s.blitTrick(0, 10, 10);
        s.b(0xAD, 1, 0x01);                          // purge one: keep handle 0 as handle 1
        s.blitTrick(1, 20, 20);
        TwHarness t = run(s);
        for (int x : new int[] {10, 20}) {
            assertEquals(RED, t.px(x, x));
            assertEquals(GREEN, t.px(x + 1, x));
            assertEquals(BLACK, t.px(x + 2, x));
        }
    }

    /** Disk cache: object written by AA, read back by AC under its hash (hit) draws alike; unknown hash misses and diverts. */
    @Test
    public void diskCacheWriteReadHitAndMiss() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("twdisk").toFile();
        TwHarness t = new TwHarness();
        assertEquals(true, t.tw.setDiskCacheEnabled(dir.getPath(), 1 << 27, 0));
        byte[] bmp = TwHarness.hex("01 05 09 00FF00 0000FF FFFFFF 000000");
        S s = new S().init(5, 64, 48).fill(RED, 0, 0, 64, 48).obj(bmp);
        s.h("AA 01 0000 11223344 55667788");           // write handle 0 under hash (0x44332211, 0x88776655)
        // AC gives the object length, then the 8-byte hash; the object read back takes the next
        // free handle, 1.
        s.b(0xAC).varUInt(bmp.length).h("11223344 55667788"); // read back as handle 1
        t.run(s.blitTrick(1, 10, 20).bytes());
        // The write leaves exactly one file in the cache directory.
        assertEquals(1, dir.listFiles().length);
        assertEquals(GREEN, t.px(10, 20));
        assertEquals(BLUE, t.px(11, 20));
        assertEquals(WHITE, t.px(10, 21));
        assertEquals(BLACK, t.px(11, 21));
        // (12,20), just right of the 2x2 bitmap, shows the whole-screen red fill.
        assertEquals(RED, t.px(12, 20));
        Object mc = TwHarness.get(t.tw.getClass(), t.tw, "memoryCache");
        int head = (Integer) TwHarness.get(mc.getClass(), mc, "headHandle");
        // Handles 0 and 1 are taken, so the next free handle is 2.
        assertEquals(2, head);
        // miss: no entry kept, driver switches to diversion mode (1)
        java.lang.reflect.Field dv = ThinwireVirtualDriver.class.getDeclaredField("diversion"); // setStack makes it; harness skips setStack
        dv.setAccessible(true);
        dv.set(t.vd, new com.pelvaro.client.module.wd.DiversionStream());
        t.run(new S().b(0xAC).varUInt(bmp.length).h("99999999 99999999").bytes());
        // A miss adds no handle, so headHandle stays at 2.
        assertEquals(head, TwHarness.get(mc.getClass(), mc, "headHandle"));
        assertEquals(1, TwHarness.get(ThinwireVirtualDriver.class, t.vd, "readMode"));
    }

    /** Two disk-cache misses in one session: each diversion is replayed after the resent object. */
    @Test
    public void diskCacheTwoMissesInOneSession() throws Exception {
        TwHarness t = new TwHarness();
        t.tw.setDiskCacheEnabled(java.nio.file.Files.createTempDirectory("twdisk").toString(), 1 << 27, 0);
        java.lang.reflect.Field dv = ThinwireVirtualDriver.class.getDeclaredField("diversion");
        dv.setAccessible(true);
        dv.set(t.vd, new com.pelvaro.client.module.wd.DiversionStream());
        byte[] bmp = rawBitmap(1, 1, GREEN);
        S s = new S().init(5, 64, 48);
        for (int i = 0; i < 2; i++) {
            // s.out is reset after each run so the next run sends only new bytes; the same harness
            // keeps its screen and driver state between runs.
            t.run(s.b(0xAC).varUInt(bmp.length).h("99999999 99999999").bytes());   // miss: diverts
            s.out.reset();
            assertEquals(1, TwHarness.get(ThinwireVirtualDriver.class, t.vd, "readMode"));
            byte[] marker = (byte[]) TwHarness.get(com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver.class, t.tw, "recoveryMarker");
            // The marker bytes are turned into a hex string and back for h(). The blit sent while
            // diverting names handle i, the resent object after the marker becomes handle i, and
            // the final boxes show each blit was drawn with it.
            t.run(s.blitTrick(i, 10 + 20 * i, 10).h(TwHarness.hex(marker)).obj(bmp).bytes()); // diverted blit, marker, resent object
            s.out.reset();
        }
        // A normal fill after both recoveries shows commands are read directly again.
        t.run(s.fill(BLUE, 0, 0, 1, 1).bytes());
        box(t, GREEN, 10, 10, 1, 1);
        box(t, GREEN, 30, 10, 1, 1);
        assertEquals(BLUE, t.px(0, 0));
    }

    /** 0xA0: a cached 2x2 bitmap drawn as two 1-pixel-wide columns, each clipped part placed at its own spot. */
    @Test
    public void bitbltTrickPartialInTwoParts() throws Exception {
        S s = new S().init(5, 64, 48);
        s.obj(rawBitmap(2, 2, RED, GREEN, BLUE, WHITE));
        // Source offset, source size 1x2, two zero bytes, then the destination; the two commands
        // copy column 0 to x=10 and column 1 to x=11.
        s.b(0xA0).uxy(0, 0).uxy(1, 2).b(0, 0).c(10, 10);
        s.b(0xA0).uxy(1, 0).uxy(1, 2).b(0, 0).c(11, 10);
        TwHarness t = run(s);
        // dump gives RRGGBB per pixel with a trailing space and a newline per row; the 4x4 area
        // from (9,9) holds the 2x2 bitmap inside a black border.
        assertEquals(t.dump(9, 9, 4, 4), "000000 000000 000000 000000 \n000000 FF0000 00FF00 000000 \n"
                + "000000 0000FF FFFFFF 000000 \n000000 000000 000000 000000 \n", t.dump(9, 9, 4, 4));
    }

    /** 0xAE/0xAF: start then stop stopwatch 0x0102; the reply is 3A 07 00 14, id LE2, elapsed ms LE4. */
    @Test
    public void stopwatchReply() throws Exception {
        TwHarness t = run(new S().init(5, 16, 16).h("AE 0201 AF 0201"));
        byte[] r = (byte[]) TwHarness.get(com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver.class, t.tw, "stopwatchReplyPacket");
        assertEquals("3A 07 00 14 02 01", String.format("%02X %02X %02X %02X %02X %02X", r[0], r[1], r[2], r[3], r[4], r[5]));
        // Bytes 6 to 9 are the elapsed time, little-endian; the top byte is shifted as a long, so
        // a value of 0x80 or more there does not turn the result negative.
        long ms = (r[6] & 0xFF) | (r[7] & 0xFF) << 8 | (r[8] & 0xFF) << 16 | (long) (r[9] & 0xFF) << 24;
        // Start and stop run back to back, so only an upper bound is checked.
        org.junit.Assert.assertTrue("elapsed " + ms, ms < 5000);
    }
}
