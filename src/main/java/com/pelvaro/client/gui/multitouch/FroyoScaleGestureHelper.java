/*
 * Adapts the platform ScaleGestureDetector to the app's own OnScaleListener on devices that report
 * multi-touch support. The constructor checks the touchscreen feature once. Only when it is
 * present does it build a detector, whose callbacks pass the scale factor and focus point to
 * whatever listener is set when each callback runs. onTouchEvent feeds events to that detector and
 * returns false when none exists.
 */
package com.pelvaro.client.gui.multitouch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class FroyoScaleGestureHelper extends ScaleGestureHelper {
	private boolean m_bMultiTouchSupported;
	ScaleGestureDetector m_sd;

	public FroyoScaleGestureHelper(Context context) {
		PackageManager pm = context.getPackageManager();
		m_bMultiTouchSupported = pm
				.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		// Without the feature, m_sd stays null, which makes onTouchEvent a no-op and makes the
		// base class's getInstance fall back to the non-multi-touch helper.
		if (m_bMultiTouchSupported) {
			m_sd = new ScaleGestureDetector(context,
					new ScaleGestureDetector.OnScaleGestureListener() {
						public void onScaleEnd(ScaleGestureDetector detector) {
							if (m_listener != null) {
								m_listener.onScaleEnd();
							}
						}

						public boolean onScaleBegin(ScaleGestureDetector detector) {
							boolean bResult = false;
							if (m_listener != null) {
								bResult = m_listener.onScaleBegin(detector
										.getScaleFactor());
							}
							return bResult;
						}

						public boolean onScale(ScaleGestureDetector detector) {
							boolean bResult = false;
							if (m_listener != null) {
								bResult = m_listener.onScale(detector
										.getScaleFactor(), detector.getFocusX(),
										detector.getFocusY());
							}
							return bResult;
						}
					});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bResult = false;
		if (m_sd != null) {
			bResult = m_sd.onTouchEvent(event);
		}
		return bResult;
	}

	@Override
	public boolean isMultiTouchSupported() {
		return m_bMultiTouchSupported;
	}
}
