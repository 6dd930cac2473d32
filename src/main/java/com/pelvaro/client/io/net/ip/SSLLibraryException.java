/*
 * An IOException whose message is a localized string, looked up by key on every getMessage call,
 * which getUserLocalizedMessage also returns.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.Localization;
import com.pelvaro.client.util.NoDetails;
import com.pelvaro.client.util.UserLocalized;

import java.io.IOException;

public class SSLLibraryException extends IOException implements UserLocalized, NoDetails
{
    public SSLLibraryException(String messageLookup, Throwable problem)
    {
        messageKey = messageLookup;
        originalProblem = problem;
    }

    public String getMessage()
    {
        return Localization.Messages.getString(messageKey);
    }

    public String getUserLocalizedMessage()
    {
        return getMessage();
    }

    private final String messageKey;
    /**
     * The constructor stores the throwable only here and does not register it as the exception's
     * cause.
     */
    private final Throwable originalProblem;
}
