/*
 * Keeps two integer-keyed tables: drawing surfaces by id, and rectangles of pixels saved from a
 * surface under a one-byte key read from the protocol stream. setScreenSurface has to run before
 * createSurface, because each new surface copies the screen's colour mode. The screen is also
 * stored under id 0, so getSurface finds it like any other surface. saveBits captures pixels under
 * a key, restoreBits paints them back and then drops the entry, and releaseBits drops an entry
 * without painting it, releasing its pixel data.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.util.IntHashtable;

import java.io.IOException;
import java.net.ProtocolException;

final class OffScreenGraphics {
    /** Surface id of the screen. */
    final static int SCREEN_SURFACE = 0;

    private IntHashtable surfaces;
    private GraphicsContext screenSurface;
    private IntHashtable savedBitmaps;

    OffScreenGraphics() {
        surfaces = new IntHashtable();
        savedBitmaps = new IntHashtable();
    }

    /**
     * Builds an off-screen context in the screen's colour mode and registers it under surfaceId.
     * If the frame buffer cannot be allocated, the context is still kept with the requested size
     * but no pixels. Any other out-of-memory failure returns null instead of a context.
     */
    GraphicsContext createSurface(int surfaceId, CtxDimension dims) {
        GraphicsContext g = null;

        try {
            g = new GraphicsContext(true);
            g.setColorMode(screenSurface.getColorMode());
            try {
                g.makeFrameBuffer(dims.width, dims.height, null);
            } catch (OutOfMemoryError e) {
                /* No frame buffer - just record the size. */
                g.setSize(dims);
            }
            surfaces.put(surfaceId, g);
        } catch (OutOfMemoryError e) {
            g = null;
        }

        return g;
    }

    /**
     * Set the screen surface. This also gets saved in 'surfaces' for
     * convenience.
     */
    void setScreenSurface(GraphicsContext g) {
        screenSurface = g;
        surfaces.put(SCREEN_SURFACE, g);
    }

    GraphicsContext getSurface(int surfaceId) {
        GraphicsContext g = (GraphicsContext) surfaces.get(surfaceId);
        return g;
    }

    void deleteSurface(int surfaceId) {
        GraphicsContext g = (GraphicsContext) surfaces.remove(surfaceId);
        // Removed contexts are closed so their resources go with them; an id that has no surface
        // is ignored.
        if (g != null)
            g.close();
    }

    void saveBits(GraphicsContext g, TwTwoReadStream input) throws IOException {
        int ssbKey = input.readUInt1();
        // The rectangle is kept with the pixels so that restoreBits can paint them back at the
        // same position.
        SavedBitmap sb = new SavedBitmap();
        input.readRectangle(sb.position);
        sb.bits = g.getPixels(sb.position);
        savedBitmaps.put(ssbKey, sb);
    }

    void restoreBits(GraphicsContext g, TwTwoReadStream input)
            throws IOException {
        int ssbKey = input.readUInt1();
        SavedBitmap sb = (SavedBitmap) savedBitmaps.get(ssbKey);

        // A key that has no saved entry, because it was never saved or was already restored or
        // released, is a protocol error.
        if (null == sb)
            throw new ProtocolException("Invalid SSB key: " + ssbKey);
        // Only non-null pixel data is painted, but the entry is removed either way, so each save
        // can be restored at most once.
        if (null != sb.bits)
            g.restorePixels(sb.position, sb.bits);
        releaseBits(ssbKey);
    }

    void releaseBits(TwTwoReadStream input) throws IOException {
        int ssbKey = input.readUInt1();
        releaseBits(ssbKey);
    }

    private void releaseBits(int ssbKey) {
        SavedBitmap sb = (SavedBitmap) savedBitmaps.remove(ssbKey);
        if (null != sb && null != sb.bits)
            sb.bits.release();
    }
}
