/*
 * Holds a reassignable Bitmap reference beside a final CtxRectangle instance.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;

final class SavedBitmap {
   final CtxRectangle position = new CtxRectangle();
   Bitmap bits;
}
