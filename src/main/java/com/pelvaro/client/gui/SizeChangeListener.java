package com.pelvaro.client.gui;

import com.pelvaro.client.graphics.CtxDimension;

/* Holds an interface for a callback when the host visual
 * area changes its size
 */

public interface SizeChangeListener
{
	/**
	 * ICACanvas passes its own size object; copy it before keeping it.
	 */
	public void hostSizeChanged(CtxDimension newSize);
}
