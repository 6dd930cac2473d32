/*
 * Holds the credentials and the challenge realm for basic authentication, and builds the response
 * as "username:password" with no encoding. It always wants credentials and never asks for
 * keep-alive.
 */
package com.pelvaro.client.io.net.ip;

import java.util.Map;

class BasicAuthHandler extends AuthHandler {
	private static final String REALM = "realm";
	
	private String username;
	private String password;
	private String realm;

	private void init(Credentials credentials) {
		this.username = credentials.username;
		this.password = credentials.password;
	}
		
	public String getResponse() {
		// Before setCredentials is called both fields are null, which gives "null:null".
		String authString = username + ":" + password;
		return authString;
	}
	
	public boolean keepAlive() {
		return false;
	}
	
	public void init(Map schemeParams) {
		String realm = (String)schemeParams.get(REALM);
		this.realm = realm;
	}
	
	public void setCredentials(String hostPort, Credentials credentials) {
		this.init(credentials);
	}
	
	public boolean wantsCredentials() {
		return true;
	}
}
