/*
 * Callback receiving a view's new and previous width and height.
 */
package com.pelvaro.client.gui;

public interface ViewOnSizeChangedListener
{
	public void onSizeChanged (int w, int h, int oldw, int oldh);
}
