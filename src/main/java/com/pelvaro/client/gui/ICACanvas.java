/*
 * Holds session display state: current, minimum, maximum and preferred sizes, color depth and the
 * latest pixel array. sessionSizeChanged updates the current size and passes it to each registered
 * SizeChangeListener. drawRegion forwards drawn regions to the ReceiverView set by setSurfaceView,
 * and requestFullScreenRedraw forwards redraw requests to the action listener.
 */
package com.pelvaro.client.gui;

import com.pelvaro.client.CtxActionEvent;
import com.pelvaro.client.CtxActionListener;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.session.SessionSizeListener;

import java.util.Enumeration;
import java.util.Vector;

public class ICACanvas implements SessionSizeListener
{
	/**
	 * Minimum, maximum and preferred sizes all start at 16 by 16 until they are set.
	 */
	private final static CtxDimension MINIMUM_SIZE = new CtxDimension(16, 16);
	private final CtxDimension sessionSize;

	private final CtxDimension m_minSessionSize;
	private final CtxDimension m_maxSessionSize;
	private final CtxDimension m_preferredSessionSize;

	private CtxActionListener m_actionListener; // Notified when a full redraw is requested
	private ReceiverView m_receiverView;
	private final Vector m_sizeChangeListeners; 
	
	private int m_colorMode;
	private int[] m_pixels = null;

	protected ICACanvas()
	{
		sessionSize = new CtxDimension();
		m_minSessionSize = new CtxDimension(MINIMUM_SIZE);
		m_maxSessionSize = new CtxDimension(MINIMUM_SIZE);
		m_preferredSessionSize = new CtxDimension(MINIMUM_SIZE);
		m_sizeChangeListeners = new Vector();
	}

	public static ICACanvas getInstance(ReadableICAProfile profile)
	{
		ICACanvas canvas = new ICACanvas();
		return canvas;
	}

	/**
	 * The getters return new CtxDimension copies, so callers cannot change the stored sizes.
	 */
	public CtxDimension getMinimumSessionSize()
	{
		return new CtxDimension(m_minSessionSize);
	}

	public CtxDimension getPreferredSessionSize()
	{
		return new CtxDimension(m_preferredSessionSize);
	}

	public void setPreferredSessionSize(int width, int height)
	{
		m_preferredSessionSize.setSize(width,height);
	}

	public CtxDimension getMaximumSessionSize()
	{
		return new CtxDimension(m_maxSessionSize);
	}

	public void setMaximumSessionSize(int width, int height)
	{
		m_maxSessionSize.setSize(width,height);
	}

	public CtxDimension getSessionSize()
	{
		return new CtxDimension(sessionSize);
	}

	public void sessionSizeChanged(CtxDimension dim)
	{
		sessionSize.setSize(dim);
		notifySizeChangeListeners();
	}

	public void addSizeChangeListener(SizeChangeListener l)
	{
		m_sizeChangeListeners.addElement(l);
	}

	public void removeSizeChangeListener(SizeChangeListener l)
	{
		m_sizeChangeListeners.removeElement(l);
	}

	private void notifySizeChangeListeners()
	{
		for (Enumeration e = m_sizeChangeListeners.elements();
				e.hasMoreElements();)
		{
			SizeChangeListener l = (SizeChangeListener)e.nextElement();
			// Listeners get the internal sessionSize object itself, not a copy like the one
			// getSessionSize returns.
			l.hostSizeChanged(sessionSize);
		}
	}

	public void setSessionColorMode(int bpp)
	{
		m_colorMode = bpp;
	}

	public int getSessionColorMode()
	{
		return m_colorMode;
	}

	public void drawRegion(int x, int y, int width, int height,
			int rectWidth, int rectHeight, int[] pixels)
	{
		// Without a receiver view, the region is dropped and m_pixels is left unchanged.
		if ( m_receiverView != null )
		{
			m_pixels = pixels;
			m_receiverView.drawRectFromConnectionBitmap(x, y, width, height, rectWidth, rectHeight, pixels);
		}
	}

	public void setSurfaceView(ReceiverView receiverView)
	{
		m_receiverView = receiverView;
	}

	public void requestFullScreenRedraw()
	{
		// Does nothing when no listener is set or after clearActionListener.
		if ( m_actionListener != null )
		{
			m_actionListener.actionPerformed(new CtxActionEvent());
		}
	}

	public void setActionListener(CtxActionListener actionListener)
	{
		m_actionListener = actionListener;
	}

	public void clearActionListener()
	{
		m_actionListener = null;
	}

	public void setPixels(int[] pixels)
	{
		m_pixels = pixels;
	}

	public int[] getPixels()
	{
		return m_pixels;
	}

	/**
	 * Only releases the pixel array; listeners, the view and the sizes stay set.
	 */
	public void close()
	{
		m_pixels = null;
	}
}
