package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.io.net.ip.ConnectionStartupListener;
import com.pelvaro.client.io.net.ip.HostPort;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * One layer of a proxy chain: given a socket connected to this proxy, asks it to connect on to the
 * next host.
 */
public abstract class Proxy {
	/**
	 * Address of this proxy; may be null.
	 */
	public final HostPort proxyHostPort;

	protected Proxy(HostPort proxyHostPort) {
		this.proxyHostPort = proxyHostPort;
	}

	/**
	 * Asks the proxy reached through base to connect to next, and returns the socket that now
	 * leads there.
	 */
	public abstract Socket connect(Socket base, HostPort next, ConnectionStartupListener csl)
		throws ProxyException, RetryException;

	/**
	 * Reads until len bytes are read or the stream ends; returns the number of bytes read.
	 */
	protected static int readFully(InputStream in, byte[] buffer, int offset, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int count = in.read(buffer, offset + total, len - total);
			if (count < 0)
				break;
			total += count;
		}
		return total;
	}
}
