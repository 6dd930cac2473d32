package com.pelvaro.client.pnagent.icon;

import android.graphics.Bitmap;

/**
 * Shared base for legacy and new icons. Icon text is collected with appendIconData and decoded
 * lazily by getIconBitmap. Subclasses then cache the result.
 */
public abstract class Icon {

    public static int DEFAULT_NEW_ICON_SIZE = 48;
    public static int DEFAULT_LEGACY_ICON_SIZE = 32;

    public static int NEW_ICON_BPP = 32;
    public static int LEGACY_ICON_BPP = 4; //4 bpp

    //PROPOSED: single value for buffer size and determine what size it should be!
    public static int NEW_ICON_BUFFER_SIZE = 12800;
    public static int LEGACY_ICON_BUFFER_SIZE = 1280;

    protected StringBuilder m_iconString;
    protected int m_bpp;
    protected int m_dims; //size of the icon that we need to display (might need to be columns and rows)
    protected IconDecoder m_iconDecoder;
    protected Bitmap m_iconBitmap;

    /**
     * initialAllocationSize only presizes the builder. Appended data may grow past it.
     */
    protected Icon (int initialAllocationSize, int bpp, int dims) {
        m_iconString = new StringBuilder(initialAllocationSize);
        m_iconDecoder = new IconDecoder();
        m_iconBitmap = null;
        m_bpp = bpp;
        m_dims = dims;
    }

    public abstract Bitmap getIconBitmap(int width);

    public abstract Bitmap getIconBitmap();

    /**
     * Chunks are kept in call order. Call this only before the first getIconBitmap, because
     * decoding sets m_iconString to null.
     */
    public final void appendIconData(char[] ch, int start, int length) {
        m_iconString.append(ch, start, length);
    }

    /**
     * Takes effect only if called before the first decode.
     */
    public final void setIconAtributes(int bpp, int dims) {
        m_bpp = bpp;
        m_dims = dims;
    }

}
