package com.pelvaro.sdk.jsse;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.X509TrustManager;

/**
 * Validates the server's chain with CertificateChain against the certificates of the trust store
 * (chain building, trust anchor, host name = the model's common name, revocation per the model).
 * Keeps the result for the connection, or the validation error so that the caller can report it.
 * Client certificates and the accepted issuers are left to the wrapped trust manager.
 */
class ValidatingTrustManager implements X509TrustManager {
    private final X509TrustManager trustManager;
    private final ConnectionModel connectionModel;
    private final X509Certificate[] trustedCertificates;

    private ConnectionParameters connectionParameters;
    private CertificateValidationException validationError;

    ValidatingTrustManager(X509TrustManager trustManager, ConnectionModel connectionModel, KeyStore trustStore)
        throws KeyStoreException {
        this.trustManager = trustManager;
        this.connectionModel = connectionModel;
        Vector trusted = new Vector();
        for (Enumeration aliases = trustStore.aliases(); aliases.hasMoreElements();) {
            String alias = (String) aliases.nextElement();
            if (trustStore.isCertificateEntry(alias)) {
                Certificate certificate = trustStore.getCertificate(alias);
                if (certificate instanceof X509Certificate)
                    trusted.addElement(certificate);
            }
        }
        trustedCertificates = new X509Certificate[trusted.size()];
        trusted.copyInto(trustedCertificates);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        connectionParameters = null;
        validationError = null;
        if (chain == null || chain.length == 0)
            throw new CertificateException("No server certificate");
        // Issuers may come from the certificates the server sent or from the trust store.
        X509Certificate[] issuerCandidates = new X509Certificate[chain.length - 1 + trustedCertificates.length];
        System.arraycopy(chain, 1, issuerCandidates, 0, chain.length - 1);
        System.arraycopy(trustedCertificates, 0, issuerCandidates, chain.length - 1, trustedCertificates.length);
        try {
            CertificateChain certificateChain =
                new CertificateChain(chain[0], connectionModel.getCommonName(), connectionModel);
            certificateChain.buildChain(issuerCandidates, trustedCertificates);
            connectionParameters = certificateChain.getValidationResult();
        } catch (CertificateValidationException e) {
            validationError = e;
            CertificateException failure = new CertificateException(e.getErrorCode());
            failure.initCause(e);
            throw failure;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    /** The result of the last successful validation, or null. */
    ConnectionParameters getConnectionParameters() {
        return connectionParameters;
    }

    /** Why the last validation failed, or null. */
    CertificateValidationException getValidationError() {
        return validationError;
    }
}
