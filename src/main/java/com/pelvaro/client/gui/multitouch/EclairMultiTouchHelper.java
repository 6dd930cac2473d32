package com.pelvaro.client.gui.multitouch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

/**
 * Pinch-zoom helper for API level 7, which has multi-pointer MotionEvents but no
 * ScaleGestureDetector: the scale factor is the change of the distance between the first two
 * pointers since the previous event.
 */
public class EclairMultiTouchHelper extends ScaleGestureHelper {
	/**
	 * Pointers closer than this (in pixels) do not start a gesture, because their distance is too
	 * noisy to give a stable factor.
	 */
	private static final float MIN_SPAN = 10f;

	private boolean m_bMultiTouchSupported;
	private boolean m_bInProgress;
	private float m_prevSpan;

	public EclairMultiTouchHelper(Context context) {
		PackageManager pm = context.getPackageManager();
		m_bMultiTouchSupported = pm
				.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!m_bMultiTouchSupported) {
			return false;
		}

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!m_bInProgress && event.getPointerCount() >= 2) {
				float span = span(event);
				// Like the Froyo helper, the gesture starts only when the listener accepts it.
				if (span > MIN_SPAN && m_listener != null
						&& m_listener.onScaleBegin(1.0f)) {
					m_prevSpan = span;
					m_bInProgress = true;
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (m_bInProgress && event.getPointerCount() >= 2) {
				float span = span(event);
				if (span > MIN_SPAN) {
					float factor = span / m_prevSpan;
					float focusX = (event.getX(0) + event.getX(1)) / 2;
					float focusY = (event.getY(0) + event.getY(1)) / 2;
					// The previous span only moves on when the listener took this step, so a
					// refused step is not lost but folded into the next one.
					if (m_listener != null
							&& m_listener.onScale(factor, focusX, focusY)) {
						m_prevSpan = span;
					}
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (m_bInProgress) {
				m_bInProgress = false;
				if (m_listener != null) {
					m_listener.onScaleEnd();
				}
				// The pointer that ends the gesture is consumed as part of it.
				return true;
			}
			break;
		}
		return m_bInProgress;
	}

	@Override
	public boolean isMultiTouchSupported() {
		return m_bMultiTouchSupported;
	}

	private static float span(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
