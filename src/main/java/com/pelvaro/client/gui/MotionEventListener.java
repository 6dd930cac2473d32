/*
 * Touch gesture callbacks; click, press and tap-up calls carry coordinates, and scroll passes
 * whether it is beginning.
 */
package com.pelvaro.client.gui;

public interface MotionEventListener
{
	public void onDoubleClick(int x, int y);
	public void onFlingStart();
	public void onFlingStop();
	public void onRightClick(int x, int y);
	public void onScroll(boolean scrollBeginning);
	public void onShowPress(int x, int y);
	public void onSingleLeftClick(int x, int y);
	public void onSingleTapUp(int x, int y);
	public void onDoubleTapEvent();
}
