/*
 * Holds a true-color icon's accumulated text and, on first request, decodes it with the stored
 * dimension and bit depth, then resizes the result to the requested width.
 */
package com.pelvaro.client.pnagent.icon;

import android.graphics.Bitmap;

public class NewIcon extends Icon {

    public NewIcon () {
        super(Icon.NEW_ICON_BUFFER_SIZE, Icon.NEW_ICON_BPP, Icon.DEFAULT_NEW_ICON_SIZE);
    }

    public Bitmap getIconBitmap (int width) {
        if(m_iconBitmap == null && m_iconString != null && m_iconString.length() > 0) {
            try {
                // m_dims must be set, by the constructor or setIconAtributes, before this first
                // call, because the text is released afterwards and never decoded again.
                m_iconBitmap = m_iconDecoder.generateBitmap(m_iconString.toString(), m_dims, m_bpp);
            }
            catch (IllegalArgumentException e) {
                m_iconBitmap = null; 
            }
            finally {
               m_iconString = null;
            }
        }

        if ( (m_iconBitmap != null) && m_iconBitmap.getHeight() != width)
            m_iconBitmap = Bitmap.createScaledBitmap(m_iconBitmap, width, width, true);

        return m_iconBitmap;
    }

    public Bitmap getIconBitmap () {
        return getIconBitmap(Icon.DEFAULT_NEW_ICON_SIZE);
    }
}
