package com.pelvaro.client.module;

import com.pelvaro.client.Localization;
import com.pelvaro.client.util.Fatal;
import com.pelvaro.client.util.LocalizableException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This exception represents an error that has occurred in an ICAModule.
 */
public class ModuleException extends LocalizableException {
	private String sourceModuleName;

	/**
	 * Creates a new ModuleException for stuff that went wrong in a module
	 * 
	 * @param reason
	 *            the Throwable that is wrapped in this LocalizableException
	 * @param source
	 *            the module that caused the problem
	 */
	protected ModuleException(Throwable reason, ICAModule source) {
		// Reads the message and display name at construction, so neither reason nor source may be
		// null.
		super(reason.getMessage(), reason, null);
		this.sourceModuleName = source.getDisplayName();
	}

	/**
	 * Accessor for the module that caused this exception to be generated
	 * 
	 * @return the name of the source module
	 */
	public String getSourceModuleName() {
		return sourceModuleName;
	}

	/**
	 * Returns a title line that is used in the stack trace output.
	 */
	protected String getStackTraceTitleLine() {
		return this.getClass().getName() + ": " + sourceModuleName;
	}

	/**
	 * Produces a message string for this exception that can be used to show to
	 * the user.
	 * 
	 * @return the message that should be shown in the error dialog
	 */
	public String getUserLocalizedMessage() {
		ResourceBundle messages = Localization.Messages;
		String allMessage = messages.getString("EXC_FROM_MODULE");

		String exceptionTypeText;
		if (this instanceof Fatal) {
			exceptionTypeText = messages.getString("EXC_FATAL_EXCEPTION");
		} else {
			exceptionTypeText = messages.getString("EXC_EXCEPTION");
		}

		// insert the exception type and the module name
		allMessage = MessageFormat.format(
				allMessage,
				new Object[] { exceptionTypeText, getSourceModuleName() });

		// This is appended after formatting, so this {0} survives as a placeholder for the
		// original message.
		allMessage += "\n\n{0}"; // original message

		// non-fatal exceptions tell the user that the session continues
		if (!(this instanceof Fatal)) {
			allMessage += messages.getString("EXC_CONTINUE_DISABLED");
		}

		// The result is again a format pattern with {0} still open.
		allMessage = escapeSingleQuotes(allMessage);

		return allMessage;
	}
}
