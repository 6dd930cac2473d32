package com.pelvaro.client.module.wd;

// The latency-reducing (ZL) virtual driver as the winstation driver sees it.
public abstract class AbstractZLDriver {

	/**
	 * Switches local text echo on or off.
	 */
	public abstract void setZLMode(boolean isActive);

	/**
	 * Switches local mouse-click feedback on or off.
	 */
	public abstract void setMouseFeedback(boolean isActive);
}
