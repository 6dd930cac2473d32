package com.pelvaro.client.io.net.ip.proxy;

/**
 * Thrown by a proxy to have the same chain of proxies tried again on a new connection, without
 * reporting a failure (for example after a proxy asked for credentials).
 */
public class RetryException extends Exception {
	public RetryException() {
		super();
	}
}
