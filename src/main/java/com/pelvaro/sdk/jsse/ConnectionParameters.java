package com.pelvaro.sdk.jsse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;

/**
 * What a validated TLS connection was made with: the certificate chain and the CRLs checked
 * against it, then the provider, protocol and cipher suite of the session.
 */
public class ConnectionParameters {
    private final X509Certificate[] certificateChain;
    private final X509CRL[] crls;
    private String provider;
    private String protocolVersion;
    private String ciphersuite;

    public ConnectionParameters(X509Certificate[] certificateChain, X509CRL[] crls) {
        this.certificateChain = certificateChain;
        this.crls = crls;
    }

    public void setSessionInfo(String provider, SSLSession session) {
        this.provider = provider;
        this.protocolVersion = session.getProtocol();
        this.ciphersuite = session.getCipherSuite();
    }

    /** The session's protocol, such as TLSv1. */
    public String getProtocolVersion() {
        return protocolVersion;
    }

    /** The session's cipher suite, by JSSE name. */
    public String getCiphersuite() {
        return ciphersuite;
    }
}
