package com.pelvaro.client.io.net.ip;

/**
 * A user name and password for a proxy, with a flag telling whether the proxy has accepted them.
 */
public class Credentials {
	public final String username;
	public final String password;
	/**
	 * False until a proxy has accepted these credentials.
	 */
	public boolean hasValidCredentials = false;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public void isValidCredentials(boolean valid) {
		this.hasValidCredentials = valid;
	}
}
