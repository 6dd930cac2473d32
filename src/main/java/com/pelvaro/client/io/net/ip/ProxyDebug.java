package com.pelvaro.client.io.net.ip;

/**
 * Process-wide switch for the proxy trace output (profile key ProxyDebug).
 */
public final class ProxyDebug {
	private static boolean proxyDebug = false;

	private ProxyDebug() {
	}

	public static boolean doProxyDebug() {
		return proxyDebug;
	}

	public static void setProxyDebug(boolean debug) {
		proxyDebug = debug;
	}
}
