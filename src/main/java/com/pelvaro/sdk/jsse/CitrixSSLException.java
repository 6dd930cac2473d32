package com.pelvaro.sdk.jsse;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A TLS connection could not be set up. Carries an error code and the parameters of its message;
 * the message text comes from the SSLStrings bundle of this package where one is present, else
 * the code and parameters are shown as they are.
 */
public class CitrixSSLException extends Exception {
    private static final String BUNDLE = "com.pelvaro.sdk.jsse.SSLStrings";

    private final String errorCode;
    private final Object[] parameters;

    public CitrixSSLException(String errorCode, Throwable cause, Object[] parameters) {
        super(errorCode, cause);
        this.errorCode = errorCode;
        this.parameters = parameters == null ? new Object[0] : parameters;
    }

    public String getLocalizedMessage(Locale locale) {
        String pattern = null;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE, locale).getString(errorCode);
        } catch (MissingResourceException e) {
            // no text for this code
        }
        if (pattern != null)
            return new MessageFormat(pattern, locale).format(parameters);
        StringBuffer text = new StringBuffer(errorCode);
        for (int i = 0; i < parameters.length; i++)
            text.append(i == 0 ? ": " : ", ").append(parameters[i]);
        return text.toString();
    }
}
