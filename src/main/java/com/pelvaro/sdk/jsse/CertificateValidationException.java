package com.pelvaro.sdk.jsse;

/**
 * A server certificate chain failed validation; the error code and its parameters become the
 * CitrixSSLException reported for the connection.
 */
public class CertificateValidationException extends Exception {
    private final String errorCode;
    private final Object[] errorParameters;

    public CertificateValidationException(String errorCode, Object[] errorParameters) {
        super(errorCode);
        this.errorCode = errorCode;
        this.errorParameters = errorParameters;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object[] getErrorParameters() {
        return errorParameters;
    }
}
