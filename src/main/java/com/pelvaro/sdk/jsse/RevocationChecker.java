package com.pelvaro.sdk.jsse;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * Checks each certificate of a chain (leaf first) against the CRL of the certificate above it.
 * CRLs come from the cache, or are fetched from the certificate's CRL distribution points when
 * loadRevocationData is called; a CRL is used only if the issuer's key verifies it.
 */
final class RevocationChecker {
    private static final String CRL_DISTRIBUTION_POINTS = "2.5.29.31";
    private static final int TIMEOUT = 10000;

    private final X509Certificate[] chain;
    private final CRLCache cache;
    private final X509CRL[] crls;

    RevocationChecker(X509Certificate[] chain, CRLCache cache) {
        this.chain = chain;
        this.cache = cache;
        this.crls = new X509CRL[chain.length];
    }

    /**
     * Fetches the CRLs not cached or out of date from the distribution points named in the
     * certificates. Failures leave the CRL missing; checkRevocation decides what that means.
     */
    void loadRevocationData() {
        Date now = new Date();
        for (int i = 0; i < chain.length - 1; i++) {
            X509CRL cached = findCrl(i);
            if (cached != null && cached.getNextUpdate() != null && cached.getNextUpdate().after(now)) {
                crls[i] = cached;
                continue;
            }
            String[] urls = getDistributionPoints(chain[i]);
            for (int u = 0; u < urls.length; u++) {
                X509CRL crl = fetchCrl(urls[u]);
                if (crl != null && isIssuedBy(crl, i)) {
                    crls[i] = crl;
                    if (cache != null)
                        cache.putCrl(crl);
                    break;
                }
            }
        }
    }

    /**
     * Throws if a certificate is revoked, or, when crlRequired, if no CRL was found for it.
     */
    void checkRevocation(boolean crlRequired) throws CertificateValidationException {
        for (int i = 0; i < chain.length - 1; i++) {
            X509CRL crl = crls[i] != null ? crls[i] : findCrl(i);
            crls[i] = crl;
            // An out-of-date CRL still proves a revocation, but does not satisfy a required check.
            if (crl == null || crlRequired && crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date())) {
                if (crlRequired)
                    throw new CertificateValidationException("CRL_NOT_AVAILABLE", new Object[] {
                        CertificateInspector.getSubjectName(chain[i]), CertificateInspector.getIssuerName(chain[i])
                    });
                continue;
            }
            if (crl.isRevoked(chain[i]))
                throw new CertificateValidationException("CERTIFICATE_REVOKED", new Object[] {
                    CertificateInspector.getSubjectName(chain[i])
                });
        }
    }

    /** The CRL used for each certificate of the chain (null where none). */
    X509CRL[] getCrls() {
        return crls;
    }

    /** The cached CRL for certificate i, if its issuer (certificate i+1) signed it. */
    private X509CRL findCrl(int i) {
        if (cache == null)
            return null;
        X509CRL crl = cache.getCrl(chain[i].getIssuerX500Principal());
        return (crl != null && isIssuedBy(crl, i)) ? crl : null;
    }

    private boolean isIssuedBy(X509CRL crl, int i) {
        if (!crl.getIssuerX500Principal().equals(chain[i].getIssuerX500Principal()))
            return false;
        try {
            crl.verify(chain[i + 1].getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static X509CRL fetchCrl(String url) {
        if (!url.regionMatches(true, 0, "http", 0, 4))
            return null;
        InputStream in = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            in = connection.getInputStream();
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The URIs (GeneralName [6]) in the certificate's CRL distribution points extension.
     */
    private static String[] getDistributionPoints(X509Certificate certificate) {
        Vector uris = new Vector();
        byte[] value = certificate.getExtensionValue(CRL_DISTRIBUTION_POINTS);
        if (value != null) {
            try {
                // The extension value is an OCTET STRING holding the DER of the extension.
                int[] tl = readTagLength(value, 0);
                collectUris(value, tl[2], tl[2] + tl[1], uris);
            } catch (RuntimeException e) {
                // malformed extension: no distribution points
            }
        }
        String[] result = new String[uris.size()];
        uris.copyInto(result);
        return result;
    }

    private static void collectUris(byte[] der, int start, int end, Vector uris) {
        int pos = start;
        while (pos < end) {
            int[] tl = readTagLength(der, pos);
            int tag = tl[0];
            int length = tl[1];
            int content = tl[2];
            if (content + length > end)
                throw new IllegalArgumentException("DER length");
            if (tag == 0x86)
                uris.addElement(new String(der, 0, content, length));
            else if ((tag & 0x20) != 0)
                collectUris(der, content, content + length, uris);
            pos = content + length;
        }
    }

    /** Tag, length and content offset of the DER element at pos. */
    private static int[] readTagLength(byte[] der, int pos) {
        int tag = der[pos++] & 0xff;
        int length = der[pos++] & 0xff;
        if ((length & 0x80) != 0) {
            int count = length & 0x7f;
            if (count == 0 || count > 3)
                throw new IllegalArgumentException("DER length");
            length = 0;
            while (count-- > 0)
                length = (length << 8) | (der[pos++] & 0xff);
        }
        return new int[] {tag, length, pos};
    }
}
