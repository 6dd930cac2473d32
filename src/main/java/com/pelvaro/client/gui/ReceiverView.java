package com.pelvaro.client.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Scroller;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.gui.multitouch.ScaleGestureHelper;
import com.pelvaro.client.io.hid.AndroidHidDispatcher;

/**
 * Shows the session's frame buffer, scaled and panned, and turns touch, keys and IME text into
 * HID input. The frame buffer arrives from the repaint timer thread through
 * drawRectFromConnectionBitmap and is copied into a bitmap of the session size.
 */
public class ReceiverView extends View implements SizeChangeListener
{
	// Profile initial zoom values
	private static final int ZOOM_ACTUAL_SIZE = 0;
	private static final int ZOOM_ZOOMED_IN = 1;
	private static final int ZOOM_ZOOMED_OUT = 2;
	// Session resolution modes whose session size is taken from the screen
	private static final int RESOLUTION_FIT_SCREEN = 1;
	private static final int RESOLUTION_FIT_WIDESCREEN = 2;

	private static final float ZOOM_STEP = 1.25f;
	private static final float MAX_SCALE = 4.0f;
	private static final float ZOOMED_IN_SCALE = 2.0f;
	private static final float SCALE_EPSILON = 0.001f;

	// Button numbers as WDInputDriverFilter indexes them
	private static final int BUTTON_LEFT = 0;
	private static final int BUTTON_RIGHT = 2;

	// Scroll distance per wheel step, as AndroidHidDispatcher.mouseWheelMoved divides it
	private static final int WHEEL_STEP_ACTUAL_SIZE = 30;
	private static final int WHEEL_STEP_ZOOMED = 70;

	private static final float SCROLLBAR_WIDTH_DP = 4f;

	// Guards m_sessionBitmap and m_pixelBuffer, shared by the repaint thread and the UI thread.
	private final Object m_bitmapLock = new Object();
	private Bitmap m_sessionBitmap;
	private int[] m_pixelBuffer;
	private volatile boolean m_bRendering = true;

	private ICACanvas m_icaCanvas;
	private AndroidHidDispatcher m_hid;
	private MotionEventListener m_motionListener;
	private ViewOnSizeChangedListener m_sizeListener;

	private final GestureDetector m_gestureDetector;
	private final ScaleGestureHelper m_scaleHelper;
	private final Scroller m_scroller;

	private int m_sessionWidth;
	private int m_sessionHeight;
	// View pixels per session pixel, and the view's origin in scaled session pixels. A negative
	// origin centres a session that is smaller than the view.
	private float m_scale = 1.0f;
	private float m_scrollX;
	private float m_scrollY;

	private boolean m_bStartCentered;
	private int m_initialZoom = ZOOM_ACTUAL_SIZE;
	private int m_sessionResolution;
	private boolean m_bConfigurationChanged;
	private boolean m_bInitialViewPending = true;

	private boolean m_bMouseMode;
	private boolean m_bScrollMode;
	private boolean m_bScrollbarsEnabled;

	// Session position of the last mouse event sent; the local pointer is drawn there.
	private float m_mouseX;
	private float m_mouseY;
	private boolean m_bPointerKnown;

	private boolean m_bScrollStarted;
	private boolean m_bScaling;
	private boolean m_bScaledInGesture;
	private boolean m_bFlinging;
	private float m_wheelDistance;

	private final Paint m_bitmapPaint;
	private final Paint m_scrollbarPaint;
	private final Paint m_pointerFillPaint;
	private final Paint m_pointerStrokePaint;
	private final Path m_pointerPath;
	private final float m_scrollbarWidth;

	public ReceiverView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);

		m_gestureDetector = new GestureDetector(context, new GestureListener());
		m_scroller = new Scroller(context);
		m_scaleHelper = ScaleGestureHelper.getInstance(context);
		m_scaleHelper.setScaleListener(new ScaleListener());

		float density = getResources().getDisplayMetrics().density;
		m_scrollbarWidth = SCROLLBAR_WIDTH_DP * density;

		m_bitmapPaint = new Paint();
		m_bitmapPaint.setFilterBitmap(true);

		m_scrollbarPaint = new Paint();
		m_scrollbarPaint.setColor(0x80FFFFFF);

		m_pointerFillPaint = new Paint();
		m_pointerFillPaint.setAntiAlias(true);
		m_pointerFillPaint.setColor(Color.WHITE);
		m_pointerFillPaint.setStyle(Paint.Style.FILL);

		m_pointerStrokePaint = new Paint();
		m_pointerStrokePaint.setAntiAlias(true);
		m_pointerStrokePaint.setColor(Color.BLACK);
		m_pointerStrokePaint.setStyle(Paint.Style.STROKE);
		m_pointerStrokePaint.setStrokeWidth(density);

		// Arrow pointer with its tip at 0,0
		m_pointerPath = new Path();
		m_pointerPath.moveTo(0, 0);
		m_pointerPath.lineTo(0, 17 * density);
		m_pointerPath.lineTo(4 * density, 13 * density);
		m_pointerPath.lineTo(7 * density, 20 * density);
		m_pointerPath.lineTo(9.5f * density, 19 * density);
		m_pointerPath.lineTo(6.5f * density, 12 * density);
		m_pointerPath.lineTo(12 * density, 12 * density);
		m_pointerPath.close();
	}

	public void setIcaCanvas(ICACanvas canvas)
	{
		m_icaCanvas = canvas;
	}

	public void setHid(AndroidHidDispatcher hid)
	{
		m_hid = hid;
	}

	public AndroidHidDispatcher getHid()
	{
		return m_hid;
	}

	public void setMotionEventListener(MotionEventListener listener)
	{
		m_motionListener = listener;
	}

	public void setOnSizeChangedListener(ViewOnSizeChangedListener listener)
	{
		m_sizeListener = listener;
	}

	public void setStartCentered(boolean bStartCentered)
	{
		m_bStartCentered = bStartCentered;
	}

	/**
	 * 0 actual size, 1 zoomed in, 2 zoomed out (the whole session fits the view).
	 */
	public void setInitialZoom(int initialZoom)
	{
		m_initialZoom = initialZoom;
	}

	/**
	 * The profile's resolution mode 0..5; in modes 1 and 2 the session is sized to the screen.
	 */
	public void setSessionResolution(int sessionResolution)
	{
		m_sessionResolution = sessionResolution;
	}

	/**
	 * After a configuration change the next view size change sets up the initial zoom and
	 * position again.
	 */
	public void setIsConfigurationChanged(boolean bChanged)
	{
		m_bConfigurationChanged = bChanged;
	}

	public void setMouseMode(boolean bMouseMode)
	{
		m_bMouseMode = bMouseMode;
	}

	/**
	 * Redraws so that the local pointer appears (mouse mode) or disappears.
	 */
	public void onDrawMouse()
	{
		invalidate();
	}

	/**
	 * In scroll mode a drag sends mouse wheel steps instead of panning the view.
	 */
	public void setScrollMode(boolean bScrollMode)
	{
		m_bScrollMode = bScrollMode;
	}

	/**
	 * Frame buffer updates are dropped until resumeRendering.
	 */
	public void stopRendering()
	{
		m_bRendering = false;
	}

	/**
	 * Updates dropped while stopped are recovered by a full repaint of the session.
	 */
	public void resumeRendering()
	{
		m_bRendering = true;
		if (m_icaCanvas != null)
		{
			m_icaCanvas.requestFullScreenRedraw();
		}
		invalidate();
	}

	public void enableScrollbars()
	{
		m_bScrollbarsEnabled = true;
		invalidate();
	}

	public void disableScrollbars()
	{
		m_bScrollbarsEnabled = false;
		invalidate();
	}

	/**
	 * Returns whether the view can zoom in further.
	 */
	public boolean zoomIn()
	{
		zoomTo(m_scale * ZOOM_STEP, getWidth() / 2f, getHeight() / 2f);
		return m_scale < MAX_SCALE - SCALE_EPSILON;
	}

	/**
	 * Returns whether the view can zoom out further.
	 */
	public boolean zoomOut()
	{
		zoomTo(m_scale / ZOOM_STEP, getWidth() / 2f, getHeight() / 2f);
		return m_scale > getMinimumScale() + SCALE_EPSILON;
	}

	/**
	 * Called on the protocol thread when the server (re)initialises the screen. The copy of the
	 * size is taken here, because the canvas passes its own object.
	 */
	public void hostSizeChanged(CtxDimension newSize)
	{
		final int width = newSize.width;
		final int height = newSize.height;
		post(new Runnable()
		{
			public void run()
			{
				m_sessionWidth = width;
				m_sessionHeight = height;
				// A new session screen starts with the profile's zoom and position.
				applyInitialView();
			}
		});
	}

	/**
	 * Copies the rectangle x,y,width,height of the frame buffer (fbWidth x fbHeight pixels, rows
	 * packed, 0x??RRGGBB) into the session bitmap. Runs on the repaint timer thread.
	 */
	public void drawRectFromConnectionBitmap(int x, int y, int width, int height, int fbWidth,
			int fbHeight, int[] pixels)
	{
		if (!m_bRendering || pixels == null || fbWidth <= 0 || fbHeight <= 0)
		{
			return;
		}

		boolean bNewBitmap = false;
		synchronized (m_bitmapLock)
		{
			if (m_sessionBitmap == null || m_sessionBitmap.getWidth() != fbWidth
					|| m_sessionBitmap.getHeight() != fbHeight)
			{
				m_sessionBitmap = Bitmap.createBitmap(fbWidth, fbHeight, Bitmap.Config.ARGB_8888);
				m_sessionBitmap.eraseColor(Color.BLACK);
				bNewBitmap = true;
			}

			if (x < 0)
			{
				width += x;
				x = 0;
			}
			if (y < 0)
			{
				height += y;
				y = 0;
			}
			if (x + width > fbWidth)
			{
				width = fbWidth - x;
			}
			if (y + height > fbHeight)
			{
				height = fbHeight - y;
			}

			if (width > 0 && height > 0)
			{
				int count = width * height;
				if (m_pixelBuffer == null || m_pixelBuffer.length < count)
				{
					m_pixelBuffer = new int[count];
				}
				int[] buffer = m_pixelBuffer;
				for (int row = 0; row < height; row++)
				{
					int src = (y + row) * fbWidth + x;
					int dst = row * width;
					// The top byte of a frame buffer pixel is not alpha: draw every pixel opaque.
					for (int col = 0; col < width; col++)
					{
						buffer[dst + col] = pixels[src + col] | 0xFF000000;
					}
				}
				m_sessionBitmap.setPixels(buffer, 0, width, x, y, width, height);
			}
		}

		if (bNewBitmap && m_icaCanvas != null)
		{
			// Only this region reached the new bitmap; the next repaint tick fills in the rest.
			m_icaCanvas.requestFullScreenRedraw();
		}
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if (m_bConfigurationChanged || m_bInitialViewPending)
		{
			m_bConfigurationChanged = false;
			applyInitialView();
		}
		else
		{
			clampScroll();
		}

		if (m_sizeListener != null)
		{
			m_sizeListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);

		synchronized (m_bitmapLock)
		{
			if (m_sessionBitmap != null)
			{
				canvas.save();
				canvas.translate(-m_scrollX, -m_scrollY);
				canvas.scale(m_scale, m_scale);
				canvas.drawBitmap(m_sessionBitmap, 0, 0, m_bitmapPaint);
				canvas.restore();
			}
		}

		if (m_bMouseMode && m_bPointerKnown)
		{
			canvas.save();
			canvas.translate(m_mouseX * m_scale - m_scrollX, m_mouseY * m_scale - m_scrollY);
			canvas.drawPath(m_pointerPath, m_pointerFillPaint);
			canvas.drawPath(m_pointerPath, m_pointerStrokePaint);
			canvas.restore();
		}

		if (m_bScrollbarsEnabled)
		{
			drawScrollbars(canvas);
		}
	}

	private void drawScrollbars(Canvas canvas)
	{
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		float contentWidth = getSessionWidth() * m_scale;
		float contentHeight = getSessionHeight() * m_scale;

		// A bar is shown only along a direction in which the session is larger than the view.
		if (contentWidth > viewWidth)
		{
			float length = viewWidth * viewWidth / contentWidth;
			float start = m_scrollX * viewWidth / contentWidth;
			canvas.drawRect(start, viewHeight - m_scrollbarWidth, start + length, viewHeight,
					m_scrollbarPaint);
		}
		if (contentHeight > viewHeight)
		{
			float length = viewHeight * viewHeight / contentHeight;
			float start = m_scrollY * viewHeight / contentHeight;
			canvas.drawRect(viewWidth - m_scrollbarWidth, start, viewWidth, start + length,
					m_scrollbarPaint);
		}
	}

	@Override
	public void computeScroll()
	{
		if (m_scroller.computeScrollOffset())
		{
			m_scrollX = m_scroller.getCurrX();
			m_scrollY = m_scroller.getCurrY();
			invalidate();
		}
		else
		{
			endFling();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN && !isFocused())
		{
			requestFocus();
		}

		m_scaleHelper.onTouchEvent(event);
		m_gestureDetector.onTouchEvent(event);

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			m_bScrollStarted = false;
			m_wheelDistance = 0;
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		if (m_hid != null && event.getAction() == MotionEvent.ACTION_MOVE)
		{
			m_hid.trackballMoved(event);
			return true;
		}
		return super.onTrackballEvent(event);
	}

	/**
	 * Back and Menu stay with the activity (Back through its key listener, Menu for the in-session
	 * menu), and the volume keys with the system; every other key goes to the session.
	 */
	private boolean isLocalKey(int keyCode)
	{
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (m_hid == null || isLocalKey(keyCode))
		{
			return super.onKeyDown(keyCode, event);
		}
		m_hid.keyDown(event);
		// A key with a character also types it; special keys are sent by keyDown alone.
		if (event.getUnicodeChar() != 0)
		{
			m_hid.keyPress(event);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (m_hid == null || isLocalKey(keyCode))
		{
			return super.onKeyUp(keyCode, event);
		}
		m_hid.keyUp(event);
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		if (m_hid == null || isLocalKey(keyCode))
		{
			return super.onKeyMultiple(keyCode, repeatCount, event);
		}
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getCharacters() != null)
		{
			// A string of characters delivered in one event
			sendText(event.getCharacters());
		}
		else
		{
			for (int i = 0; i < repeatCount; i++)
			{
				m_hid.keyDown(event);
				if (event.getUnicodeChar() != 0)
				{
					m_hid.keyPress(event);
				}
				m_hid.keyUp(event);
			}
		}
		return true;
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
		return new SessionInputConnection(this);
	}

	private void sendText(CharSequence text)
	{
		if (m_hid == null)
		{
			return;
		}
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			long now = SystemClock.uptimeMillis();
			m_hid.unicodeKeyDown(c, now);
			m_hid.unicodeKeyPress(c, now);
			m_hid.unicodeKeyUp(c, now);
		}
	}

	/**
	 * IME connection without an editable of its own: committed text is typed into the session and
	 * deletions become Delete key presses. Key events from the IME reach onKeyDown/onKeyUp.
	 */
	private class SessionInputConnection extends BaseInputConnection
	{
		SessionInputConnection(View view)
		{
			super(view, false);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition)
		{
			sendText(text);
			return true;
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength)
		{
			for (int i = 0; i < beforeLength; i++)
			{
				sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
			return true;
		}
	}

	private int getSessionWidth()
	{
		return m_sessionWidth;
	}

	private int getSessionHeight()
	{
		return m_sessionHeight;
	}

	private int getZoomPercent()
	{
		return Math.round(m_scale * 100);
	}

	/**
	 * The scale at which the whole session fits the view, but never above actual size.
	 */
	private float getMinimumScale()
	{
		int sessionWidth = getSessionWidth();
		int sessionHeight = getSessionHeight();
		if (sessionWidth <= 0 || sessionHeight <= 0 || getWidth() <= 0 || getHeight() <= 0)
		{
			return 1.0f;
		}
		return Math.min(1.0f, getFitScale());
	}

	private float getFitScale()
	{
		return Math.min((float) getWidth() / getSessionWidth(),
				(float) getHeight() / getSessionHeight());
	}

	/**
	 * Sets the profile's initial zoom and the start position. Waits until both the view and the
	 * session have a size.
	 */
	private void applyInitialView()
	{
		if (getWidth() <= 0 || getHeight() <= 0 || getSessionWidth() <= 0 || getSessionHeight() <= 0)
		{
			m_bInitialViewPending = true;
			return;
		}
		m_bInitialViewPending = false;

		m_scroller.forceFinished(true);
		endFling();

		float scale;
		if (m_sessionResolution == RESOLUTION_FIT_SCREEN
				|| m_sessionResolution == RESOLUTION_FIT_WIDESCREEN)
		{
			// The session was sized to the screen, so actual size is the fit.
			scale = 1.0f;
		}
		else if (m_initialZoom == ZOOM_ZOOMED_IN)
		{
			scale = ZOOMED_IN_SCALE;
		}
		else if (m_initialZoom == ZOOM_ZOOMED_OUT)
		{
			scale = getFitScale();
		}
		else
		{
			scale = 1.0f;
		}
		m_scale = Math.max(getMinimumScale(), Math.min(MAX_SCALE, scale));

		if (m_bStartCentered)
		{
			m_scrollX = (getSessionWidth() * m_scale - getWidth()) / 2;
			m_scrollY = (getSessionHeight() * m_scale - getHeight()) / 2;
		}
		else
		{
			m_scrollX = 0;
			m_scrollY = 0;
		}
		clampScroll();
		invalidate();
	}

	/**
	 * Keeps the view inside the session; a session narrower (or lower) than the view is centred.
	 */
	private void clampScroll()
	{
		float contentWidth = getSessionWidth() * m_scale;
		float contentHeight = getSessionHeight() * m_scale;
		int viewWidth = getWidth();
		int viewHeight = getHeight();

		if (contentWidth <= viewWidth)
		{
			m_scrollX = -(viewWidth - contentWidth) / 2;
		}
		else
		{
			m_scrollX = Math.max(0, Math.min(contentWidth - viewWidth, m_scrollX));
		}

		if (contentHeight <= viewHeight)
		{
			m_scrollY = -(viewHeight - contentHeight) / 2;
		}
		else
		{
			m_scrollY = Math.max(0, Math.min(contentHeight - viewHeight, m_scrollY));
		}
	}

	/**
	 * Zooms so that the session point under focusX,focusY (view pixels) stays where it is.
	 */
	private void zoomTo(float scale, float focusX, float focusY)
	{
		scale = Math.max(getMinimumScale(), Math.min(MAX_SCALE, scale));
		float sessionX = (focusX + m_scrollX) / m_scale;
		float sessionY = (focusY + m_scrollY) / m_scale;
		m_scale = scale;
		m_scrollX = sessionX * scale - focusX;
		m_scrollY = sessionY * scale - focusY;
		clampScroll();
		invalidate();
	}

	private void startFling(float velocityX, float velocityY)
	{
		float contentWidth = getSessionWidth() * m_scale;
		float contentHeight = getSessionHeight() * m_scale;
		int startX = Math.round(m_scrollX);
		int startY = Math.round(m_scrollY);
		int maxX = contentWidth > getWidth() ? (int) (contentWidth - getWidth()) : startX;
		int minX = contentWidth > getWidth() ? 0 : startX;
		int maxY = contentHeight > getHeight() ? (int) (contentHeight - getHeight()) : startY;
		int minY = contentHeight > getHeight() ? 0 : startY;

		m_scroller.fling(startX, startY, (int) -velocityX, (int) -velocityY, minX, maxX, minY, maxY);
		m_bFlinging = true;
		if (m_motionListener != null)
		{
			m_motionListener.onFlingStart();
		}
		invalidate();
	}

	private void endFling()
	{
		if (m_bFlinging)
		{
			m_bFlinging = false;
			if (m_motionListener != null)
			{
				m_motionListener.onFlingStop();
			}
		}
	}

	/**
	 * A copy of the event located at the session point under the touch, for the HID dispatcher,
	 * which takes event coordinates as session coordinates. The caller recycles it.
	 */
	private MotionEvent toSessionEvent(MotionEvent event)
	{
		MotionEvent sessionEvent = MotionEvent.obtain(event);
		m_mouseX = (event.getX() + m_scrollX) / m_scale;
		m_mouseY = (event.getY() + m_scrollY) / m_scale;
		m_bPointerKnown = true;
		sessionEvent.setLocation(m_mouseX, m_mouseY);
		if (m_bMouseMode)
		{
			invalidate();
		}
		return sessionEvent;
	}

	private void sendClick(MotionEvent event, int button)
	{
		if (m_hid != null)
		{
			MotionEvent sessionEvent = toSessionEvent(event);
			m_hid.mouseDown(sessionEvent, button);
			m_hid.mouseUp(sessionEvent, button);
			sessionEvent.recycle();
		}
	}

	private void sendMouseMove(MotionEvent event)
	{
		if (m_hid != null)
		{
			MotionEvent sessionEvent = toSessionEvent(event);
			m_hid.mouseMoved(sessionEvent);
			sessionEvent.recycle();
		}
	}

	/**
	 * Collects drag distance until it makes at least one wheel step, so slow drags scroll too.
	 */
	private void sendWheel(MotionEvent event, float distanceY)
	{
		if (m_hid == null)
		{
			return;
		}
		int zoomPercent = getZoomPercent();
		int step = zoomPercent == 100 ? WHEEL_STEP_ACTUAL_SIZE : WHEEL_STEP_ZOOMED;
		m_wheelDistance += distanceY;
		if (Math.abs(m_wheelDistance) >= step)
		{
			m_hid.mouseWheelMoved(event, m_wheelDistance, zoomPercent);
			m_wheelDistance %= step;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// A touch stops a running fling.
			if (!m_scroller.isFinished())
			{
				m_scroller.forceFinished(true);
			}
			endFling();
			m_bScrollStarted = false;
			m_bScaledInGesture = false;
			m_wheelDistance = 0;
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
			if (m_motionListener != null)
			{
				m_motionListener.onShowPress((int) e.getX(), (int) e.getY());
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			if (m_motionListener != null)
			{
				m_motionListener.onSingleTapUp((int) e.getX(), (int) e.getY());
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			sendClick(e, BUTTON_LEFT);
			if (m_motionListener != null)
			{
				m_motionListener.onSingleLeftClick((int) e.getX(), (int) e.getY());
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if (m_hid != null)
			{
				MotionEvent sessionEvent = toSessionEvent(e);
				m_hid.mouseDoubleClick(sessionEvent, BUTTON_LEFT);
				sessionEvent.recycle();
			}
			if (m_motionListener != null)
			{
				m_motionListener.onDoubleClick((int) e.getX(), (int) e.getY());
			}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			if (m_motionListener != null)
			{
				m_motionListener.onDoubleTapEvent();
			}
			return false;
		}

		/**
		 * A long press is a right click.
		 */
		@Override
		public void onLongPress(MotionEvent e)
		{
			if (m_bScaledInGesture)
			{
				return;
			}
			sendClick(e, BUTTON_RIGHT);
			if (m_motionListener != null)
			{
				m_motionListener.onRightClick((int) e.getX(), (int) e.getY());
			}
		}

		/**
		 * A drag pans the view, or moves the pointer in mouse mode, or turns the mouse wheel in
		 * scroll mode.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (m_bScaling || m_bScaledInGesture || e2.getPointerCount() > 1)
			{
				return false;
			}
			boolean bFirst = !m_bScrollStarted;
			m_bScrollStarted = true;

			if (m_bScrollMode)
			{
				if (bFirst)
				{
					// The wheel acts at the last pointer position: put it under the finger.
					sendMouseMove(e2);
				}
				sendWheel(e2, distanceY);
			}
			else if (m_bMouseMode)
			{
				sendMouseMove(e2);
			}
			else
			{
				m_scrollX += distanceX;
				m_scrollY += distanceY;
				clampScroll();
				invalidate();
			}

			if (m_motionListener != null)
			{
				m_motionListener.onScroll(bFirst);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// Only panning flings; the wheel and the pointer stop with the finger.
			if (m_bScrollMode || m_bMouseMode || m_bScaledInGesture)
			{
				return false;
			}
			startFling(velocityX, velocityY);
			return true;
		}
	}

	private class ScaleListener implements ScaleGestureHelper.OnScaleListener
	{
		public boolean onScaleBegin(float sfFactor)
		{
			m_bScaling = true;
			m_bScaledInGesture = true;
			return true;
		}

		public boolean onScale(float sfFactor, float centerXPixels, float centerYPixels)
		{
			zoomTo(m_scale * sfFactor, centerXPixels, centerYPixels);
			return true;
		}

		public void onScaleEnd()
		{
			m_bScaling = false;
		}
	}
}
