package com.pelvaro.client.gui;

/**
 * Told by the session which link features are in use, so the GUI can show them.
 */
public interface StatusDisplay
{
	public void notifySSL(boolean sslConnectionEnabled);

	public void notifyZL(boolean zlibCompressionEnabled);
}
