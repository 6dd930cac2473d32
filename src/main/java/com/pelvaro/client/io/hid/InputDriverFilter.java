/*
 * Receiver of keyboard and mouse events. Filters link into a singly linked chain through
 * setNextFilter and getNextFilterInChain, and getInputDriverName gives the name the dispatcher
 * uses to place a filter in that chain. Locations and modifiers are plain ints, and positions are
 * CtxPoint values in pixels.
 */
package com.pelvaro.client.io.hid;

import com.pelvaro.client.graphics.CtxPoint;

public interface InputDriverFilter 
{
	
	public static final int KEY_LOCATION_UNKNOWN = -1;
	/**
	 * The Android dispatcher sends this for key events and for IME character input, and sends
	 * KEY_LOCATION_UNKNOWN for non-IME character input.
	 */
	public static final int KEY_LOCATION_IME = 100;
	public static final int KEY_LOCATION_NUMPAD = 3;
	public static final int KEY_LOCATION_RIGHT = 2;
	
	public String getInputDriverName();
	
	public void setNextFilter(InputDriverFilter nextFilter);
	
	public InputDriverFilter getNextFilterInChain();
		
	public void keyboardPressed(Object source, long timestamp, int modifiers,	int key, char keyChar, int location);
	
	public void keyboardReleased(Object source,	long timestamp, int modifiers, int key, char keyChar, int location);
	
	public void keyboardTyped(Object source, long timestamp, int modifiers,	char keyChar, int location);
	
	/**
	 * From the Android dispatcher, clickCount is 2 only on the second press of a double click, and
	 * simulated is always false.
	 */
	public void mouseButtonPressed(Object source, long timestamp, int button, int modifiers, int clickCount, CtxPoint location, boolean simulated);
	
	public void mouseButtonClicked(Object source, long timestamp, int button, int modifiers, int clickCount, CtxPoint location, boolean simulated);
	
	public void mouseButtonReleased(Object source, long timestamp, int button, int modifiers, int clickCount, CtxPoint location, boolean simulated);
	
	public void mouseMotionDragged(Object source, long timestamp, int modifiers, int buttons,CtxPoint location, boolean simulated);
	
	public void mouseMotionMoved(Object source, long timestamp,	int modifiers, int buttons, CtxPoint location, boolean simulated);
	
	/**
	 * The Android dispatcher sends -60 or +60 per step, and repeats the call to send more steps.
	 */
	public void mouseWheelMoved(Object source, long timestamp, int delta);
	
	public void mouseWheelBlockMoved(Object source, long timestamp, int delta);
	
	public void mouseWindowEntered(Object source, long timestamp, CtxPoint location);
	
	public void mouseWindowExited(Object source, long timestamp,CtxPoint location);
	
}
