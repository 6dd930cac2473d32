package com.pelvaro.sdk.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

/**
 * CRLs by issuer, kept in memory and, when a directory is given, in files there (one per issuer,
 * named from a digest of the issuer name) so they survive the process.
 */
public class CRLCache {
    private final File directory;
    private final Hashtable crls = new Hashtable();

    /**
     * directory may be null: the CRLs are then kept in memory only.
     */
    public CRLCache(File directory) {
        this.directory = directory;
    }

    /**
     * The CRL stored for this issuer, or null.
     */
    synchronized X509CRL getCrl(X500Principal issuer) {
        X509CRL crl = (X509CRL) crls.get(issuer);
        if (crl == null && directory != null) {
            File file = getFile(issuer);
            if (file != null && file.isFile()) {
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
                    if (issuer.equals(crl.getIssuerX500Principal()))
                        crls.put(issuer, crl);
                    else
                        crl = null;
                } catch (Exception e) {
                    crl = null;
                } finally {
                    close(in);
                }
            }
        }
        return crl;
    }

    /**
     * Stores a CRL under its issuer, replacing an older one.
     */
    synchronized void putCrl(X509CRL crl) {
        X500Principal issuer = crl.getIssuerX500Principal();
        crls.put(issuer, crl);
        File file = directory == null ? null : getFile(issuer);
        if (file != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                out.write(crl.getEncoded());
            } catch (Exception e) {
                // kept in memory only
            } finally {
                close(out);
            }
        }
    }

    private File getFile(X500Principal issuer) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(issuer.getEncoded());
            StringBuffer name = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
                name.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
            return new File(directory, name.append(".crl").toString());
        } catch (Exception e) {
            return null;
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
