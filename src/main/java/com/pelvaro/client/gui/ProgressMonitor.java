package com.pelvaro.client.gui;

import com.pelvaro.client.CtxActionListener;

/**
 * Connection progress shown to the user while the session stack is built and started. A cancel
 * from the user reaches the listeners as a "CANCEL" action, once cancelling is enabled.
 */
public interface ProgressMonitor
{
	public void addListener(CtxActionListener listener);

	public void setCancelEnabled(boolean enable);

	public void showMonitor();

	public void updateProgress(int percentDone, String status);

	public void updateProgressLabel(String status);

	public void dismissProgress();

	public void dispose();

	public void reset();
}
