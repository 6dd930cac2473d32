/*
 * Keeps one process-wide TLS context whose certificate checks go through CtxsX509TrustManager and
 * the given callback, and hands out its socket factory for HTTPS requests. instantiate must run
 * first: until it succeeds, getSSLSocketFatory returns null.
 */
package com.pelvaro.client.pnagent.networking;

import android.content.Context;

import com.pelvaro.client.certificatehandling.CtxsX509TrustManager;
import com.pelvaro.client.certificatehandling.ValidateCertificateCallback;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class CtxSSLSocketFactory {

    private static SSLContext m_sslContext = null;
    private static SSLSocketFactory m_sslSocketFactory = null;

    private CtxSSLSocketFactory () {} 

    public static void instantiate(ValidateCertificateCallback validateCertCallback, Context context)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException 
    {
        // Only the first successful call builds the context; later calls change nothing, even with
        // another callback or context. If init throws, the fields stay null, so a later call tries
        // again.
        if (m_sslContext == null) {
            CtxsX509TrustManager trustManager = new CtxsX509TrustManager (context, validateCertCallback);
            TrustManager[] mytm = {trustManager};
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers and a null random source let JSSE pick its defaults; only the
            // trust side is customised.
            ctx.init(null, mytm, null);
            // Kept, so the chains the user accepted last for the process.
            m_sslContext = ctx;
            m_sslSocketFactory = ctx.getSocketFactory();
        }
    }

    public static SSLSocketFactory getSSLSocketFatory() {
        return m_sslSocketFactory;
    }
}
