/*
 * Exposes the underlying Throwable that an exception carries.
 */
package com.pelvaro.client.util;

public interface ExceptionWrapper
{
	public Throwable getException();
}
