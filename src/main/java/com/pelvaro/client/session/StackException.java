/*
 * Localizable exception for stack construction failures; every constructor passes message, cause,
 * error key and key arguments to LocalizableException, with omitted ones set to null.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.util.LocalizableException;

public class StackException extends LocalizableException {
	/**
	 * Error key that StackFactory attaches to fatal driver-list failures.
	 */
	static final String EXC_FATAL_STACK = "EXC_FATAL_STACK";

	/**
	 * Reuses the wrapped exception's message, so reason must not be null.
	 */
	protected StackException(Exception reason) {
		super(reason.getMessage(), reason);
	}

	public StackException(String msg) {
		super(msg, null, null, null);
	}

	public StackException(String msg, Throwable reason) {
		super(msg, reason, null, null);
	}

	public StackException(String msg, Throwable reason, String errorKey) {
		super(msg, reason, errorKey, null);
	}

	public StackException(String msg, Throwable reason, String errorKey, Object[] objArray) {
		super(msg, reason, errorKey, objArray);
	}
}
