package com.pelvaro.sdk.jsse;

import java.util.Vector;

/**
 * What a TLS connection may use and how its server certificate is checked: allowed protocols,
 * cipher suites (given as OpenSSL names, handed out as JSSE names), the name the certificate must
 * carry, and the revocation policy with its CRL cache.
 */
public class ConnectionModel {

    /** OpenSSL cipher suite names and the JSSE names they stand for (both prefixes are in use). */
    private static final String[][] CIPHER_NAMES = {
        {"RC4-SHA", "SSL_RSA_WITH_RC4_128_SHA", "TLS_RSA_WITH_RC4_128_SHA"},
        {"RC4-MD5", "SSL_RSA_WITH_RC4_128_MD5", "TLS_RSA_WITH_RC4_128_MD5"},
        {"DES-CBC3-SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_3DES_EDE_CBC_SHA"},
    };

    private final Vector protocols = new Vector();
    private String[] cipherSuites = new String[0];
    private String commonName;
    private int revocationMode = 1; // SSLConfig's default, CheckWithNoNetworkAccess
    private CRLCache revocationCache;

    public ConnectionModel() {
    }

    public void addAllowedProtocol(String protocol) {
        if (!protocols.contains(protocol))
            protocols.addElement(protocol);
    }

    public String[] getProtocols() {
        String[] result = new String[protocols.size()];
        protocols.copyInto(result);
        return result;
    }

    /**
     * Takes OpenSSL names; a name with no known JSSE equivalent is kept as given.
     */
    public void setCipherSuites(String[] openSslNames) {
        Vector names = new Vector();
        for (int i = 0; i < openSslNames.length; i++) {
            String[] jsseNames = null;
            for (int j = 0; j < CIPHER_NAMES.length; j++) {
                if (CIPHER_NAMES[j][0].equals(openSslNames[i])) {
                    jsseNames = CIPHER_NAMES[j];
                    break;
                }
            }
            if (jsseNames == null) {
                names.addElement(openSslNames[i]);
            } else {
                for (int k = 1; k < jsseNames.length; k++)
                    names.addElement(jsseNames[k]);
            }
        }
        cipherSuites = new String[names.size()];
        names.copyInto(cipherSuites);
    }

    /** The allowed cipher suites, by JSSE name. */
    public String[] getCipherSuites() {
        return (String[]) cipherSuites.clone();
    }

    /**
     * The wanted suites that are also supported, in the order wanted.
     */
    public static String[] filterCipherSuites(String[] wanted, String[] supported) {
        Vector result = new Vector();
        for (int i = 0; i < wanted.length; i++) {
            for (int j = 0; j < supported.length; j++) {
                if (wanted[i].equals(supported[j]) && !result.contains(wanted[i])) {
                    result.addElement(wanted[i]);
                    break;
                }
            }
        }
        String[] filtered = new String[result.size()];
        result.copyInto(filtered);
        return filtered;
    }

    /** The name the server certificate must carry. */
    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getCommonName() {
        return commonName;
    }

    /**
     * 0 no check, 1 cached CRLs only, 2 CRLs also fetched, 3 as 2 and a CRL must be found.
     */
    public void setRevocationPolicy(int policy) {
        this.revocationMode = policy;
    }

    public int getRevocationMode() {
        return revocationMode;
    }

    public void setRevocationCache(CRLCache cache) {
        this.revocationCache = cache;
    }

    /** What the RevocationChecker works from: the CRL cache (may be null). */
    public CRLCache getRevocationSettings() {
        return revocationCache;
    }
}
