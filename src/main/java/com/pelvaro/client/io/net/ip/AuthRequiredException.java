/*
 * An IOException that carries the parsed challenge, so a catcher can read the schemes and
 * parameters that were asked for.
 */
package com.pelvaro.client.io.net.ip;

import java.io.IOException;

public class AuthRequiredException extends IOException {
	public final AuthHeaderParser parser;
	AuthRequiredException(AuthHeaderParser parser) {
		this.parser = parser;
	}
}
