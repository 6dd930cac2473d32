package com.pelvaro.client.io.net.ip;

import java.util.Map;

/**
 * One HTTP authentication scheme: takes the challenge parameters and the credentials and builds
 * the value of the next authorization header.
 */
public abstract class AuthHandler {
	private static final String BASIC = "Basic";
	private static final String NTLM = "NTLM";

	/**
	 * The handler for a scheme named in a challenge (case-insensitive), or null if the scheme is
	 * not supported. The handlers are package-private, so callers outside this package get them
	 * here.
	 */
	public static AuthHandler getAuthHandler(String scheme) {
		if (BASIC.equalsIgnoreCase(scheme))
			return new BasicAuthHandler();
		if (NTLM.equalsIgnoreCase(scheme))
			return new NTLMAuthHandler();
		return null;
	}

	/**
	 * The authorization value to send with the next request.
	 */
	public abstract String getResponse();

	/**
	 * Whether the scheme needs the same connection for its next round.
	 */
	public abstract boolean keepAlive();

	/**
	 * Takes the parameters the challenge gave for this scheme.
	 */
	public abstract void init(Map schemeParams);

	public abstract void setCredentials(String hostPort, Credentials credentials);

	/**
	 * Whether credentials should be supplied before the next response is taken.
	 */
	public abstract boolean wantsCredentials();
}
