package com.pelvaro.sdk.jsse;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * Revocation as ValidatingTrustManager checks it, with the ConnectionModel's policy and CRL cache:
 * a CA and a localhost leaf made by openssl, and a CRL whose next update has passed.
 */
public class RevocationCheckTest {

    /** The error code of validating the leaf under this policy with an expired CRL (listing the leaf if revoked). */
    private static String validate(int policy, boolean revoked) throws Exception {
        File dir = Files.createTempDirectory("crl").toFile();
        String script = "set -e\n"
                + "openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -subj /CN=CRL-Test-CA -days 1"
                + " -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign\n"
                + "openssl req -new -newkey rsa:2048 -nodes -keyout leaf.key -subj /CN=localhost"
                + " -addext subjectAltName=DNS:localhost | openssl x509 -req -CA ca.pem -CAkey ca.key -set_serial 2"
                + " -days 1 -copy_extensions copy -out leaf.pem\n"
                + (revoked ? "printf 'R\\t301231000000Z\\t000101000000Z\\t02\\tunknown\\t/CN=localhost\\n' > index.txt\n"
                        : ": > index.txt\n")
                + "printf '[ca]\\ndefault_ca=c\\n[c]\\ndatabase=index.txt\\ndefault_md=sha256\\n' > ca.cnf\n"
                + "openssl ca -config ca.cnf -gencrl -keyfile ca.key -cert ca.pem -out crl.pem"
                + " -crl_lastupdate 20000101000000Z -crl_nextupdate 20000102000000Z\n";
        Process p = new ProcessBuilder("sh", "-c", script).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate ca, leaf;
        CRLCache cache = new CRLCache(null);
        try (InputStream a = new FileInputStream(new File(dir, "ca.pem"));
             InputStream l = new FileInputStream(new File(dir, "leaf.pem"));
             InputStream c = new FileInputStream(new File(dir, "crl.pem"))) {
            ca = (X509Certificate) factory.generateCertificate(a);
            leaf = (X509Certificate) factory.generateCertificate(l);
            cache.putCrl((X509CRL) factory.generateCRL(c));
        }
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        ConnectionModel model = new ConnectionModel();
        model.setCommonName("localhost");
        model.setRevocationPolicy(policy);
        model.setRevocationCache(cache);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        try {
            new ValidatingTrustManager(null, model, trust).checkServerTrusted(new X509Certificate[] { leaf }, "RSA");
            return "accepted";
        } catch (CertificateException e) {
            return ((CertificateValidationException) e.getCause()).getErrorCode();
        }
    }

    /** An out-of-date cached CRL still proves that the leaf was revoked (cached CRLs only). */
    @Test(timeout = 30000)
    public void expiredCachedCrlStillRevokes() throws Exception {
        assertEquals("CERTIFICATE_REVOKED", validate(1, true));
    }

    /** An out-of-date CRL does not satisfy a required CRL check. */
    @Test(timeout = 30000)
    public void expiredCrlDoesNotSatisfyRequiredCheck() throws Exception {
        assertEquals("CRL_NOT_AVAILABLE", validate(3, false));
    }
}
