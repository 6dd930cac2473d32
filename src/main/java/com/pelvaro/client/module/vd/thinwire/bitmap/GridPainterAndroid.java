/*
 * Paints dirty blocks by passing the frame buffer's whole pixel array to the canvas, and marks the
 * full screen for repaint whenever the canvas fires an action.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.CtxActionEvent;
import com.pelvaro.client.gui.ICACanvas;

final class GridPainterAndroid extends GridPainter
{
	public GridPainterAndroid(FrameBuffer buffer, int width, int height, ICACanvas canvas)
	{
		// Width doubles as the line skip, so frame rows count as tightly packed.
		super(buffer, width, width, height, canvas);
	}

	@Override
	protected void flushBlock(int x, int y, int width, int height)
	{
		canvas.drawRegion(x, y, width, height, this.width, this.height, buffer.getBasePixels());

	}

	@Override
	public void actionPerformed(CtxActionEvent e)
	{
		newPixels(0, 0, width, height);
	}
}
