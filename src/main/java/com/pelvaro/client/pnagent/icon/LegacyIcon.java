/*
 * Holds a legacy icon's accumulated text, decodes it into a bitmap on first request and resizes
 * that bitmap to the requested width.
 */
package com.pelvaro.client.pnagent.icon;

import android.graphics.Bitmap;

public class LegacyIcon extends Icon {

    public LegacyIcon () {
        super(Icon.LEGACY_ICON_BUFFER_SIZE, Icon.LEGACY_ICON_BPP, Icon.DEFAULT_LEGACY_ICON_SIZE);
    }

    public Bitmap getIconBitmap (int width) {
        // Decoding is tried once: the finally block drops the text whether or not decoding worked,
        // so after a failure every later call returns null.
        if(m_iconBitmap == null && m_iconString != null && m_iconString.length() > 0) {
            try {
                m_iconBitmap = m_iconDecoder.generateBitmapFromLegacyData(m_iconString.toString());
            }
            catch (IllegalArgumentException e) {
                m_iconBitmap = null; 
            }
            finally {
                m_iconString = null;
            }
        }

        // The scaled copy replaces the cached bitmap, so a later call with another width rescales
        // from that copy.
        if ( (m_iconBitmap != null) && m_iconBitmap.getHeight() != width)
            m_iconBitmap = Bitmap.createScaledBitmap(m_iconBitmap, width, width, true);

        return m_iconBitmap;
    }

    public Bitmap getIconBitmap () {
        return getIconBitmap(Icon.DEFAULT_LEGACY_ICON_SIZE);
    }
}
