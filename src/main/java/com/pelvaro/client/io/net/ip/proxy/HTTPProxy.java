package com.pelvaro.client.io.net.ip.proxy;

import android.util.Base64;

import com.pelvaro.client.Util;
import com.pelvaro.client.io.net.ip.AuthHandler;
import com.pelvaro.client.io.net.ip.AuthHeaderParser;
import com.pelvaro.client.io.net.ip.AuthRequiredException;
import com.pelvaro.client.io.net.ip.Authenticator;
import com.pelvaro.client.io.net.ip.ConnectionStartupListener;
import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.client.io.net.ip.HTTPTransport;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.NTLMAuthHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * HTTP proxy reached with CONNECT. Each request closes the connection, so an authentication
 * challenge is answered on a new connection: the challenge picks a handler (NTLM where the JVM
 * supports it, else Basic), the credentials are stored and RetryException has the chain tried
 * again.
 */
public final class HTTPProxy extends ProxyAuth {

	private static final String BASIC = "Basic";
	private static final String NTLM = "NTLM";
	private static final String REALM = "realm";
	private static final String WINDOWS_98 = "Windows 98";

	/**
	 * Static, so stored credentials are shared by every HTTPProxy in the process.
	 */
	static private final Hashtable proxyDetails = new Hashtable();

	private final boolean ntlmOnWin98;
	private final boolean useFQDN;

	/** Handler answering the last challenge, with its scheme as the proxy named it. */
	private AuthHandler handler = null;
	private String scheme = null;
	/** Credentials given to the handler, or null if it took none. */
	private Credentials handlerCredentials = null;

	public HTTPProxy(HostPort hostPort, Authenticator auth, String username, String password,
			boolean ntlmOnWin98, boolean useFQDN) {
		super(hostPort, auth, username, password);
		this.ntlmOnWin98 = ntlmOnWin98;
		this.useFQDN = useFQDN;
	}

	protected Hashtable getCredentialsHash() {
		return proxyDetails;
	}

	public Socket connect(Socket baseSocket, HostPort entryPoint, ConnectionStartupListener csl)
		throws ProxyException, RetryException {
		String authorization = null;
		Credentials sentCredentials = null;
		if (handler != null) {
			authorization = handler.getResponse();
			// Basic gives the raw "user:pass"; the header carries it base64 encoded.
			if (authorization != null && BASIC.equalsIgnoreCase(scheme))
				authorization = BASIC + " " + encodeBasic(authorization);
			sentCredentials = handlerCredentials;
		}

		try {
			Socket tunnel = HTTPTransport.tunnelConnection(baseSocket, entryPoint.host, entryPoint.port,
					proxyHostPort.host, proxyHostPort.port, authorization, useFQDN);
			// Accepted: later connections reuse these credentials without prompting.
			if (sentCredentials != null)
				sentCredentials.isValidCredentials(true);
			return tunnel;
		} catch (AuthRequiredException e) {
			answerChallenge(e.parser, sentCredentials);
			throw new RetryException();
		} catch (IOException e) {
			throw new ProxyException("PRXY_TUNNEL_ERROR", e, (String) null);
		}
	}

	/**
	 * Prepares the handler and credentials for the next attempt. rejected is the set of
	 * credentials the proxy has just refused, or null.
	 */
	private void answerChallenge(AuthHeaderParser parser, Credentials rejected) throws ProxyException {
		if (rejected != null) {
			rejected.isValidCredentials(false);
			if (hasCountExceeded()) {
				clearCredentials();
				throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR_HTTPS", null);
			}
			// Retry without asking when no prompt was shown yet, else only if the user agrees.
			if ((getDisplayCount() != 0) && !auth.showQuestionDialog()) {
				clearCredentials();
				throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR_HTTPS", null);
			}
		}

		String chosen = chooseScheme(parser.getSchemes());
		if (chosen == null)
			throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR_HTTPS", null);

		// A handler in the middle of a handshake for the same scheme takes the next challenge;
		// otherwise the scheme starts again.
		if (handler == null || rejected != null || !chosen.equals(scheme)) {
			handler = AuthHandler.getAuthHandler(chosen);
			scheme = chosen;
		}

		Map params = parser.getSchemeParams(chosen);
		handler.init(params);
		handlerCredentials = null;
		if (handler.wantsCredentials()) {
			String realm = (String) params.get(REALM);
			Credentials creds = obtainCredentials(realm != null ? realm : chosen);
			handler.setCredentials(proxyHostPort.toString(), creds);
			handlerCredentials = creds;
		}
	}

	/**
	 * Stored credentials win; else the configured user name and password; else, or when the
	 * stored ones were refused, the user is asked.
	 */
	private Credentials obtainCredentials(String realm) throws ProxyException {
		Credentials creds = getCredentials();
		if ((creds == null) && (!Util.isEmpty(username)) && (!Util.isEmpty(password))) {
			creds = new Credentials(username, password);
			replaceCredentials(creds);
		} else if (creds == null || !creds.hasValidCredentials) {
			creds = auth.getUserCredentials(realm, proxyHostPort.toString());
			if (creds == null) {
				clearCredentials();
				throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR_HTTPS", null);
			}
			incrementDisplayCount();
			replaceCredentials(creds);
		}
		return creds;
	}

	/**
	 * The offered scheme to answer, as the proxy spelled it: NTLM where the JVM supports it (on
	 * Windows 98 only if enabled), else Basic; null if neither is offered.
	 */
	private String chooseScheme(Set offered) {
		String basic = null;
		String ntlm = null;
		for (Iterator it = offered.iterator(); it.hasNext();) {
			String s = (String) it.next();
			if (BASIC.equalsIgnoreCase(s))
				basic = s;
			else if (NTLM.equalsIgnoreCase(s))
				ntlm = s;
		}
		boolean ntlmAllowed = ntlmOnWin98 || !WINDOWS_98.equals(System.getProperty("os.name"));
		if (ntlm != null && ntlmAllowed && NTLMAuthHandler.supportsNTLM())
			return ntlm;
		return basic;
	}

	private static String encodeBasic(String userPass) {
		byte[] bytes;
		try {
			bytes = userPass.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = userPass.getBytes();
		}
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
