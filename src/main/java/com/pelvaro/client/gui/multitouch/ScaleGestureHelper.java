package com.pelvaro.client.gui.multitouch;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

/**
 * This abstract class wraps android specific API used for multi-touch/pinch-zoom detection.
 * API level 8(Froyo) has a helper class(ScaleGestureDetector) for multi-touch/pinch-zoom.
 * 
 */

public abstract class ScaleGestureHelper
{
	/**
	 * Each callback receives the detector's scale factor. onScale also gets the focus point in
	 * pixels.
	 */
	public interface OnScaleListener
	{
		public boolean onScaleBegin(float sfFactor);
		public boolean onScale(float sfFactor, float centerXPixels, float centerYPixels);
		public void onScaleEnd();
	}

	protected OnScaleListener m_listener;
	/**
	 * Shared for the whole process. The Context passed on the first getInstance call decides which
	 * helper is built.
	 */
	private static ScaleGestureHelper m_instance;

	protected ScaleGestureHelper()
	{
		super();
	}

	public abstract boolean onTouchEvent(MotionEvent event);
	public abstract boolean isMultiTouchSupported();

	public void setScaleListener(OnScaleListener listener)
	{
		m_listener = listener;
	}

	// Creates an instance of helper class depending on the platform

	public static ScaleGestureHelper getInstance(Context context)
	{
		if (m_instance == null)
		{
			// Build.VERSION.SDK is the API level as a string, for example "8".
			int buildNum = Integer.parseInt(Build.VERSION.SDK);
			if (buildNum >= 8)
			{
				m_instance = new FroyoScaleGestureHelper(context);
				// A device without multitouch gets the no-op helper, so the returned helper's
				// isMultiTouchSupported() reflects the device.
				if (!m_instance.isMultiTouchSupported()) {
					m_instance = new NonMultiTouchScaleGestureHelper();
				}
			}
			else if (buildNum == 7)
			{
				m_instance = new EclairMultiTouchHelper(context);
				if (!m_instance.isMultiTouchSupported()) {
					m_instance = new NonMultiTouchScaleGestureHelper();
				}
			}
			else
			{
				m_instance = new NonMultiTouchScaleGestureHelper();
			}
		}
		return m_instance;
	}
}
