package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.io.net.ip.Authenticator;
import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.client.io.net.ip.HostPort;

import java.util.Hashtable;

/**
 * A proxy that may ask for a user name and password. Credentials are kept in the subclass's table,
 * keyed by this proxy's host:port; the prompts shown for this proxy are counted.
 */
public abstract class ProxyAuth extends Proxy {
	/**
	 * Prompts allowed before a rejection is final.
	 */
	private static final int MAX_DISPLAY_COUNT = 3;

	protected final Authenticator auth;
	protected String username;
	protected String password;
	private int displayCount = 0;

	protected ProxyAuth(HostPort hostPort, Authenticator auth, String username, String password) {
		super(hostPort);
		this.auth = auth;
		this.username = username;
		this.password = password;
	}

	/**
	 * The table the credentials are stored in (shared by the proxies of one kind).
	 */
	protected abstract Hashtable getCredentialsHash();

	private String getKey() {
		return String.valueOf(proxyHostPort);
	}

	public Credentials getCredentials() {
		return (Credentials) getCredentialsHash().get(getKey());
	}

	public void replaceCredentials(Credentials credentials) {
		getCredentialsHash().put(getKey(), credentials);
	}

	public void clearCredentials() {
		getCredentialsHash().remove(getKey());
	}

	public void incrementDisplayCount() {
		displayCount++;
	}

	public int getDisplayCount() {
		return displayCount;
	}

	public boolean hasCountExceeded() {
		return displayCount >= MAX_DISPLAY_COUNT;
	}
}
