/*
 * Fallback helper that ignores every touch event and always reports no multi-touch, so no scale
 * callbacks ever fire.
 */
package com.pelvaro.client.gui.multitouch;

import android.view.MotionEvent;

public class NonMultiTouchScaleGestureHelper extends ScaleGestureHelper {
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		//Do nothing
		return false;
	}

	@Override
	public boolean isMultiTouchSupported()
	{
		return false;
	}
}
