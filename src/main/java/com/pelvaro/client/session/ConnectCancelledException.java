package com.pelvaro.client.session;

/**
 * Thrown when a disconnect was requested while the connection was being set up.
 */
public class ConnectCancelledException extends Exception
{
	public ConnectCancelledException() {
		super();
	}
}
