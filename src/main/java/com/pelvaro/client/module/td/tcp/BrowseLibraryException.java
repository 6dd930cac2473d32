/*
 * An I/O exception that stores only a message key. It resolves that key through
 * Localization.Messages each time getMessage is called and returns the same text as its
 * user-localized message.
 */
package com.pelvaro.client.module.td.tcp;

import com.pelvaro.client.Localization;
import com.pelvaro.client.util.NoDetails;
import com.pelvaro.client.util.UserLocalized;

import java.io.IOException;

public class BrowseLibraryException extends IOException implements UserLocalized, NoDetails {

	private final String messageKey;

	public BrowseLibraryException(String messageLookup) {
		messageKey = messageLookup;
	}

	@Override
	public String getMessage() {
		return Localization.Messages.getString(messageKey);
	}

	@Override
	public String getUserLocalizedMessage() {
		return getMessage();
	}
}
