package com.pelvaro.client.io.hid;

import com.pelvaro.client.graphics.CtxPoint;

/**
 * Filter that drops every event; the dispatcher uses it as its head while dispatching is off.
 */
public class NullInputDriverFilter implements InputDriverFilter
{
	public String getInputDriverName()
	{
		return "NULL";
	}

	public void setNextFilter(InputDriverFilter nextFilter)
	{
		// Never linked: it forwards nothing.
	}

	public InputDriverFilter getNextFilterInChain()
	{
		return null;
	}

	public void keyboardPressed(Object source, long timestamp, int modifiers, int key, char keyChar, int location)
	{
	}

	public void keyboardReleased(Object source, long timestamp, int modifiers, int key, char keyChar, int location)
	{
	}

	public void keyboardTyped(Object source, long timestamp, int modifiers, char keyChar, int location)
	{
	}

	public void mouseButtonPressed(Object source, long timestamp, int button, int modifiers, int clickCount, CtxPoint location, boolean simulated)
	{
	}

	public void mouseButtonClicked(Object source, long timestamp, int button, int modifiers, int clickCount, CtxPoint location, boolean simulated)
	{
	}

	public void mouseButtonReleased(Object source, long timestamp, int button, int modifiers, int clickCount, CtxPoint location, boolean simulated)
	{
	}

	public void mouseMotionDragged(Object source, long timestamp, int modifiers, int buttons, CtxPoint location, boolean simulated)
	{
	}

	public void mouseMotionMoved(Object source, long timestamp, int modifiers, int buttons, CtxPoint location, boolean simulated)
	{
	}

	public void mouseWheelMoved(Object source, long timestamp, int delta)
	{
	}

	public void mouseWheelBlockMoved(Object source, long timestamp, int delta)
	{
	}

	public void mouseWindowEntered(Object source, long timestamp, CtxPoint location)
	{
	}

	public void mouseWindowExited(Object source, long timestamp, CtxPoint location)
	{
	}
}
