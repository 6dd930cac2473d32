/*
 * Builds a certificate path upward from a server certificate and validates it. The constructor
 * seeds the chain with that certificate. buildChain then looks for a candidate whose subject
 * matches the issuer of the last certificate added and whose public key verifies its signature,
 * appends it and recurses. If the deeper attempt fails it removes that candidate and tries the
 * next. Once no candidate extends the chain, verifyTrustAnchor checks trust, issuer links,
 * hostname and, depending on the mode, revocation. It then stores the result that
 * getValidationResult returns.
 */
package com.pelvaro.sdk.jsse;

import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

final class CertificateChain {

    private static final int MAX_CHAIN_LENGTH = 10;
    private Vector chain;
    private final String hostname;
    private ConnectionModel connectionModel;
    /**
     * Null until verifyTrustAnchor completes without throwing.
     */
    private ConnectionParameters validationResult;

    protected CertificateChain(X509Certificate certificate, String hostname, ConnectionModel connectionModel) throws CertificateValidationException {
        validationResult = null;
        chain = new Vector(10);
        addCertificate(certificate);
        this.hostname = hostname;
        this.connectionModel = connectionModel;
    }

    /**
     * Returns the most recently added certificate, which is the end the chain grows from.
     */
    private final X509Certificate getLeafCertificate() {
        return (X509Certificate) chain.lastElement();
    }

    private X509Certificate getCertificateAt(int i) {
        return (X509Certificate) chain.elementAt(i);
    }

    /**
     * Allows at most ten entries; the error names the subject of the certificate that would have
     * been the eleventh.
     */
    private void addCertificate(X509Certificate certificate) throws CertificateValidationException {
        if (chain.size() >= 10) {
            throw new CertificateValidationException("CHAIN_LENGTH_EXCEEDED", new Object[] {
                    CertificateInspector.getSubjectName(certificate), Integer.toString(10)
            });
        } else {
            chain.addElement(certificate);
            return;
        }
    }

    private void verifyTrustAnchor(X509Certificate trustedCertificates[]) throws CertificateValidationException {
        boolean flag = false;
        int i = 0;
        // Stops at the first trusted certificate found anywhere in the chain, compared through
        // Vector.contains and so by equals.
        for (; i < trustedCertificates.length && !flag; i++) {
            flag |= chain.contains(trustedCertificates[i]);
        }

        if (!flag) {
            // The message names the issuer of the topmost certificate, the one for which a trusted
            // issuer was expected.
            String s = CertificateInspector.getIssuerName((X509Certificate) chain.get(chain.size() - 1));
            throw new CertificateValidationException("CERTIFICATE_NOT_TRUSTED", new Object[] {
                    s
            });
        }
        // Each certificate must be issued by the one after it, because the chain runs from the
        // server certificate upward; the hostname is then checked only on the server certificate
        // at index 0.
        for (int j = 0; j < chain.size() - 1; j++) {
            (new CertificateInspector(getCertificateAt(j), j)).verifyIssuer(getCertificateAt(j + 1));
        }

        (new CertificateInspector((X509Certificate) chain.get(0), 0)).verifyHostname(hostname);
        X509Certificate chainCertificates[] = new X509Certificate[chain.size()];
        chainCertificates = (X509Certificate[]) chain.toArray(chainCertificates);
        // With revocation mode 0 these stay null entries, one per certificate.
        X509CRL crls[] = new X509CRL[chain.size()];
        int k = connectionModel.getRevocationMode();
        // Mode 0 skips revocation, mode 1 checks without loading revocation data first, any other
        // mode loads it, and only mode 3 passes true to checkRevocation.
        if (k != 0) {
            RevocationChecker revocationChecker = new RevocationChecker(chainCertificates, connectionModel.getRevocationSettings());
            if (k != 1) {
                revocationChecker.loadRevocationData();
            }
            revocationChecker.checkRevocation(k == 3);
            crls = revocationChecker.getCrls();
        }
        validationResult = new ConnectionParameters(chainCertificates, crls);
    }

    protected void buildChain(X509Certificate issuerCandidates[], X509Certificate trustedCertificates[]) throws CertificateValidationException {
        X509Certificate certificate = getLeafCertificate();
        boolean flag = false;
        CertificateValidationException lastException = null;
        // A certificate whose issuer and subject names are equal ends the search and goes straight
        // to the trust check.
        if (!certificate.getIssuerDN().equals(certificate.getSubjectDN())) {
            X500Principal issuer = certificate.getIssuerX500Principal();
            for (int i = 0; i < issuerCandidates.length; i++) {
                X509Certificate candidate = issuerCandidates[i];
                if (!issuer.equals(candidate.getSubjectX500Principal())) {
                    continue;
                }
                try {
                    certificate.verify(candidate.getPublicKey());
                }
                catch (GeneralSecurityException generalSecurityException) {
                    continue;
                }
                catch (RuntimeException runtimeException) {
                    continue;
                }
                // Thrown at once rather than tried per candidate, because any extension from here
                // would go past ten.
                if (chain.size() >= 10) {
                    throw new CertificateValidationException("CHAIN_LENGTH_EXCEEDED", new Object[] {
                            hostname, Integer.toString(10)
                    });
                }
                // Skips a certificate already in the chain, which would otherwise let the
                // recursion cycle.
                if (chain.contains(candidate)) {
                    continue;
                }
                // Extend the chain with this issuer and continue building from it
                try {
                    addCertificate(candidate);
                    buildChain(issuerCandidates, trustedCertificates);
                    return;
                }
                catch (CertificateValidationException validationException) {
                    // Keeps the latest failure so it can be rethrown if no candidate works out.
                    lastException = validationException;
                }
                // Backtracks by taking the failed candidate off before the next one is tried;
                // deeper calls have already removed what they added.
                chain.remove(candidate);
                flag = true;
            }

        }
        // flag is set only when some issuer was tried and failed; if none matched at all, the
        // chain as built is checked against the trust anchors.
        if (flag) {
            throw lastException;
        } else {
            verifyTrustAnchor(trustedCertificates);
            return;
        }
    }

    /**
     * Null until buildChain has succeeded.
     */
    protected ConnectionParameters getValidationResult() {
        return validationResult;
    }
}
