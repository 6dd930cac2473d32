/*
 * Checked exception thrown when an operation needs a session stack that does not exist.
 */
package com.pelvaro.client.session;

public class NotConnectedException extends Exception
{
    protected NotConnectedException(String message)
    {
        super(message);
    }
}
