/*
 * An I/O exception that carries two messages: the plain one passed to IOException, and a separate
 * user-facing localized one returned by getUserLocalizedMessage.
 */
package com.pelvaro.client.module.td.tcp;

import com.pelvaro.client.util.NoDetails;
import com.pelvaro.client.util.UserLocalized;

import java.io.IOException;

public final class BrowseFailedException extends IOException implements UserLocalized, NoDetails {

	private final String localisedMessage;

	public BrowseFailedException(String msg, String localizedMsg) {
		super(msg);
		localisedMessage = localizedMsg;
	}

	@Override
	public String getUserLocalizedMessage() {
		return localisedMessage;
	}
}
