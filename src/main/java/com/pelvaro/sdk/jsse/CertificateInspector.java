package com.pelvaro.sdk.jsse;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * Checks one certificate of a chain; index is its place in the chain, the server's own
 * certificate being 0.
 */
final class CertificateInspector {
    private static final int SAN_DNS_NAME = 2;
    private static final int SAN_IP_ADDRESS = 7;

    private final X509Certificate certificate;
    private final int index;

    CertificateInspector(X509Certificate certificate, int index) {
        this.certificate = certificate;
        this.index = index;
    }

    /**
     * Checks that issuer issued this certificate: both are within their validity, the names
     * match, issuer's key verifies the signature, and issuer is a CA allowed to have index CAs
     * below it.
     */
    void verifyIssuer(X509Certificate issuer) throws CertificateValidationException {
        checkValidity(certificate);
        checkValidity(issuer);
        if (!issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
            throw new CertificateValidationException("ISSUER_MISMATCH", new Object[] {
                getSubjectName(certificate), getIssuerName(certificate), getSubjectName(issuer)
            });
        try {
            certificate.verify(issuer.getPublicKey());
        } catch (Exception e) {
            throw new CertificateValidationException("INVALID_SIGNATURE", new Object[] {
                getSubjectName(certificate), getSubjectName(issuer)
            });
        }
        // getBasicConstraints is -1 for a non-CA, else the path length allowed below it.
        int pathLength = issuer.getBasicConstraints();
        if (pathLength < 0)
            throw new CertificateValidationException("ISSUER_NOT_A_CA", new Object[] {
                getSubjectName(issuer)
            });
        if (pathLength < index)
            throw new CertificateValidationException("PATH_LENGTH_EXCEEDED", new Object[] {
                getSubjectName(issuer), Integer.toString(pathLength)
            });
    }

    /**
     * Checks that the certificate is valid now and names hostname: in its subject alternative
     * names (DNS names, "*." matching one label, or IP addresses), or, when it has no DNS names,
     * in its subject common name. A null hostname is not checked.
     */
    void verifyHostname(String hostname) throws CertificateValidationException {
        checkValidity(certificate);
        if (hostname == null)
            return;
        String host = hostname.toLowerCase(Locale.US);
        boolean hasDnsName = false;
        Collection altNames;
        try {
            altNames = certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            altNames = null;
        }
        if (altNames != null) {
            for (Iterator it = altNames.iterator(); it.hasNext();) {
                List entry = (List) it.next();
                int type = ((Integer) entry.get(0)).intValue();
                if (type == SAN_DNS_NAME) {
                    hasDnsName = true;
                    if (matches(host, ((String) entry.get(1)).toLowerCase(Locale.US)))
                        return;
                } else if (type == SAN_IP_ADDRESS) {
                    if (host.equalsIgnoreCase((String) entry.get(1)))
                        return;
                }
            }
        }
        String commonName = getCommonName(certificate.getSubjectX500Principal());
        if (!hasDnsName && commonName != null && matches(host, commonName.toLowerCase(Locale.US)))
            return;
        throw new CertificateValidationException("HOSTNAME_MISMATCH", new Object[] {
            hostname, commonName == null ? getSubjectName(certificate) : commonName
        });
    }

    /** The subject's common name, or the whole subject name if it has none. */
    static String getSubjectName(X509Certificate certificate) {
        X500Principal subject = certificate.getSubjectX500Principal();
        String commonName = getCommonName(subject);
        return commonName != null ? commonName : subject.getName();
    }

    /** The issuer's common name, or the whole issuer name if it has none. */
    static String getIssuerName(X509Certificate certificate) {
        X500Principal issuer = certificate.getIssuerX500Principal();
        String commonName = getCommonName(issuer);
        return commonName != null ? commonName : issuer.getName();
    }

    private static void checkValidity(X509Certificate certificate) throws CertificateValidationException {
        try {
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new CertificateValidationException("CERTIFICATE_EXPIRED", new Object[] {
                getSubjectName(certificate), certificate.getNotAfter()
            });
        } catch (CertificateNotYetValidException e) {
            throw new CertificateValidationException("CERTIFICATE_NOT_YET_VALID", new Object[] {
                getSubjectName(certificate), certificate.getNotBefore()
            });
        }
    }

    /** pattern is a name, or "*." and a name matching host with any one first label. */
    private static boolean matches(String host, String pattern) {
        if (pattern.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(pattern.substring(1));
        }
        return host.equals(pattern);
    }

    /**
     * The most specific CN of a name, or null. The RFC 2253 form lists the most specific
     * attribute first; ',' and '+' separate attributes unless escaped or quoted.
     */
    private static String getCommonName(X500Principal principal) {
        String name = principal.getName(X500Principal.RFC2253);
        StringBuffer attribute = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; i <= name.length(); i++) {
            char c = i < name.length() ? name.charAt(i) : ',';
            if (c == '\\' && i + 1 < name.length()) {
                attribute.append(name.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
            } else if ((c == ',' || c == '+') && !quoted) {
                String text = attribute.toString().trim();
                int equals = text.indexOf('=');
                if (equals > 0 && "CN".equalsIgnoreCase(text.substring(0, equals).trim()))
                    return text.substring(equals + 1).trim();
                attribute.setLength(0);
            } else {
                attribute.append(c);
            }
        }
        return null;
    }
}
