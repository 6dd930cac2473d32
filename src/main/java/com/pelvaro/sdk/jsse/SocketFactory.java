/*
 * Wraps an already connected socket in TLS using a trust store assembled per call. createSslSocket
 * loads a root certificate from the application's assets, a base keystore from the file named by
 * the trustStore property or a bundled cacerts.bks asset, browser roots when the deployment
 * service reports that keystore, and any extra certificates. It wraps the platform X509 trust
 * manager in ValidatingTrustManager, layers an SSL socket over the given one and handshakes. The
 * negotiated protocol and suite are checked against the connection model, and the
 * ConnectionParameters stored in the session are what getSslParameters returns. Failures close the
 * socket and are rethrown with an error code.
 */
package com.pelvaro.sdk.jsse;

import android.content.res.AssetManager;
import android.util.Log;

import com.pelvaro.context.EmassApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SocketFactory {

    private static final boolean enabled = true;
    private static final String protocol = "TLSv1";
    private static final String TRUST_STORE_PROPERTY = "javax.net.ssl.trustStore";
    private static final String TRUST_STORE_TYPE_PROPERTY = "javax.net.ssl.trustStoreType";
    private static final String TRUST_STORE_PASSWORD_PROPERTY = "javax.net.ssl.trustStorePassword";

    /**
     * Class objects cached on first use by addCertificatesToKeyStore.
     */
    static Class stringClass;
    static Class certificateClass;

    /**
     * Static, so each createSslSocket call overwrites it before its own cipher check reads it
     * back.
     */
    private static String cipherSuites[];
    private static Object browserCertificate;
    /**
     * Browser root certificates from the most recent load, replaced on each call that uses the
     * browser keystore.
     */
    private static X509Certificate browserRootCertificates[];
    private static final String JSSE_CACERTS_PATH = (new StringBuilder(String.valueOf(System.getProperty("java.home")))).append(File.separator).append("lib").append(File.separator).append("security").append(File.separator).append("jssecacerts").toString();
    private static final String CACERTS_PATH = (new StringBuilder(String.valueOf(System.getProperty("java.home")))).append(File.separator).append("lib").append(File.separator).append("security").append(File.separator).append("cacerts").toString();

    public SocketFactory() {
    }

    /**
     * Same as the three-argument form with no extra certificates.
     */
    public static Socket createSslSocket(Socket socket, ConnectionModel connectionModel) throws CitrixSSLException {
        return createSslSocket(socket, connectionModel, null);
    }

    /**
     * The socket must already be connected, since its address and port are used for the SSL layer.
     * Setup failures close the plain socket and become INITIALISATION_ERROR. Handshake and later
     * failures close the SSL socket, which also closes the plain one because it was created with
     * autoClose set.
     */
    static Socket createSslSocket(Socket socket, ConnectionModel connectionModel, X509Certificate[] extraCertificates) throws CitrixSSLException {
        ValidatingTrustManager validatingTrustManager = null;
        SSLContext sslcontext = null;
        SSLSocket sslsocket = null;
        try {
            java.io.InputStream inputstream = null;

            Map<String, java.security.cert.Certificate> fileAbsolutePaths = new HashMap<String, java.security.cert.Certificate>();
            //AssetManager资源，位于安装包Asset目录下面的资源
            AssetManager assetManager = EmassApplication.getInstance().getResources().getAssets();
            // A missing asset throws here and ends in the INITIALISATION_ERROR path below.
            InputStream inputStream = assetManager.open("CNOOC_Root_CA.cer");
            //证书工厂
            CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
            //证书
            java.security.cert.Certificate cer;
            // The asset stream is closed even if parsing fails.
            try {
                cer = cerFactory.generateCertificate(inputStream);
            } finally {
                inputStream.close();
            }
            fileAbsolutePaths.put("CNOOC_Root_CA", cer);

            // If the trustStore property is set, that file seeds the store; otherwise the bundled
            // cacerts.bks asset is tried, and if it can't be opened inputstream stays null.
            if (System.getProperty("javax.net.ssl.trustStore", null) != null) {
                File file = new File(System.getProperty("javax.net.ssl.trustStore", JSSE_CACERTS_PATH));
                inputstream = new FileInputStream(file);
            }
            else {
                try {
                    AssetManager  am = EmassApplication.getInstance(). getResources().getAssets();
                    inputstream = am.open("cacerts.bks");
                } catch (Exception e) {
                }
            }
            // The store type comes from the trustStoreType property or the platform default, and
            // the password is null when the password property is absent.
            KeyStore trustStore = KeyStore.getInstance(System.getProperty(TRUST_STORE_TYPE_PROPERTY, KeyStore.getDefaultType()));
            String s = System.getProperty("javax.net.ssl.trustStorePassword", null);
            try {
                // KeyStore.load with a null stream yields an empty store, so without a base
                // keystore only the certificates added below are trusted.
                trustStore.load(inputstream, s == null ? null : s.toCharArray());
            } finally {
                if (inputstream != null) {
                    inputstream.close();
                }
            }

            //把证书放到trustStore中
            for (Map.Entry<String, java.security.cert.Certificate> entry : fileAbsolutePaths.entrySet()){
                // The map key becomes the entry alias, and setCertificateEntry replaces any
                // existing entry under that alias in the base keystore.
                String fileAbsolutePath = entry.getKey();
                trustStore.setCertificateEntry(fileAbsolutePath, entry.getValue());
                Log.i("certificate", "fileAbsolutePath" +fileAbsolutePath);
            }

            // Errors while adding browser roots are swallowed, so the connection proceeds with the
            // store as it was.
            if (isInternetExplorerKeystore()) {
                browserRootCertificates = loadBrowserRootCertificates();
                try {
                    addCertificatesToKeyStore(browserRootCertificates, trustStore);
                } catch (Exception exception) {
                }
            }
            // Unlike the browser roots, failures here propagate and abort setup.
            if (extraCertificates != null) {
                addCertificatesToKeyStore(extraCertificates, trustStore);
            }
            // The factory is initialized from the assembled store, and the first X509TrustManager
            // it offers is taken.
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmFactory.init(trustStore);
            TrustManager trustManagers[] = tmFactory.getTrustManagers();
            X509TrustManager x509TrustManager = null;
            for (int i = 0; i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) trustManagers[i];
                    break;
                }
            }

            // The outer catch closes the socket again, which has no effect on a closed socket, and
            // reports INITIALISATION_ERROR.
            if (x509TrustManager == null) {
                try {
                    socket.close();
                }
                catch (IOException ignored) {
                }
                throw new IOException("Could not find a valid X509 TrustManager");
            }

            // Trust decisions during the handshake go through this wrapper, whose validation error
            // and ConnectionParameters are read after the handshake.
            validatingTrustManager = new ValidatingTrustManager(x509TrustManager, connectionModel, trustStore);
            // The context is requested as TLSv1, but the protocols actually enabled are set from
            // the connection model below.
            sslcontext = SSLContext.getInstance("TLSv1");

            // No key managers, so no client certificate is offered; the last null selects the
            // default random source.
            sslcontext.init(null, new TrustManager[] {validatingTrustManager}, null);
            javax.net.ssl.SSLSocketFactory sslsocketfactory = sslcontext.getSocketFactory();
            // The relay's name from the profile, which its certificate must carry; the socket's
            // address is a proxy's when one comes first.
            String peerHost = connectionModel.getCommonName();
            if (peerHost == null)
                peerHost = socket.getInetAddress().getHostName();
            // autoClose true ties the plain socket's lifetime to the SSL socket.
            sslsocket = (SSLSocket) sslsocketfactory.createSocket(socket, peerHost, socket.getPort(), true);
        }
        catch (Exception exception) {
            try {
                socket.close();
            }
            catch (IOException ignored) {
            }
            throw new CitrixSSLException("INITIALISATION_ERROR", exception, new Object[] {exception.getMessage()});
        }

        try {
            // The model's cipher suites go through ConnectionModel.filterCipherSuites together
            // with the socket's supported suites before being enabled.
            String protocols[] = connectionModel.getProtocols();
            cipherSuites = connectionModel.getCipherSuites();
            sslsocket.setEnabledProtocols(protocols);
            sslsocket.setEnabledCipherSuites(ConnectionModel.filterCipherSuites(cipherSuites, sslsocket.getSupportedCipherSuites()));
            // The trust manager runs during this handshake, so its ConnectionParameters are only
            // read afterwards.
            sslsocket.startHandshake();
            SSLSession sslsession = sslsocket.getSession();
            ConnectionParameters connectionparameters = validatingTrustManager.getConnectionParameters();
            connectionparameters.setSessionInfo(sslcontext.getProvider().getName(), sslsession);
            // Stored under the same key that getSslParameters reads.
            sslsession.putValue("CitrixSslConnectionParameters", connectionparameters);
            boolean flag = false;
            // Prefix match on each enabled name: an enabled "TLSv1.2" accepts a negotiated
            // "TLSv1", because "TLSv1.2".startsWith("TLSv1") is true.
            for (int j = 0; j < protocols.length; j++) {
                if (protocols[j].startsWith(connectionparameters.getProtocolVersion())) {
                    flag = true;
                }
            }

            // A negotiated protocol that no enabled name matches closes the socket with
            // GENERAL_ERROR.
            if (!flag) {
                try {
                    sslsocket.close();
                }
                catch (IOException ignored) {
                }
                throw new CitrixSSLException("GENERAL_ERROR", null, new Object[0]);
            }
            flag = false;
            // Suite names must match exactly, against the model's full list rather than the
            // filtered list enabled on the socket.
            for (int k = 0; k < cipherSuites.length; k++) {
                if (cipherSuites[k].equals(connectionparameters.getCiphersuite())) {
                    flag = true;
                }
            }

            if (!flag) {
                try {
                    sslsocket.close();
                }
                catch (IOException ignored) {
                }
                throw new CitrixSSLException("GENERAL_ERROR", null, new Object[0]);
            }
            // AES cipher suites are rejected over SSL protocol versions
            if (connectionparameters.getProtocolVersion().startsWith("SSL") && connectionparameters.getCiphersuite().indexOf("AES") != -1) {
                try {
                    sslsocket.close();
                }
                catch (IOException ignored) {
                }
                throw new CitrixSSLException("GENERAL_ERROR", null, new Object[0]);
            }
        }
        catch (SSLHandshakeException handshakeException) {
            // The SSL exception subclasses are caught before IOException, their common supertype,
            // so each gets its own error code; here a validation error the trust manager recorded
            // is preferred over the handshake message.
            closeQuietly(sslsocket);
            CertificateValidationException validationException = validatingTrustManager.getValidationError();
            if (validationException != null) {
                throw new CitrixSSLException(validationException.getErrorCode(), handshakeException, validationException.getErrorParameters());
            } else {
                throw new CitrixSSLException("UNKNOWN_CERTIFICATE_ERROR", handshakeException, new Object[] {handshakeException.getMessage()});
            }
        }
        catch (SSLKeyException keyException) {
            closeQuietly(sslsocket);
            throw new CitrixSSLException("INSUFFICIENT_CRYPTOGRAPHY", keyException, new Object[0]);
        }
        catch (SSLProtocolException protocolException) {
            closeQuietly(sslsocket);
            String message = (String) protocolException.getMessage();
            // Only the message text tells a short RSA key apart from other protocol errors.
            if (message.indexOf("RSA keys must be at least 512 bits long") != -1) {
                throw new CitrixSSLException("KEYLENGTH_TOO_SHORT", protocolException, new Object[] {new String("\"\""), new String("<512")});
            } else {
                throw new CitrixSSLException("UNKNOWN_CERTIFICATE_ERROR", protocolException, new Object[] {protocolException.getMessage()});
            }
        }
        catch (IOException ioException) {
            // Other I/O failures still prefer a validation error the trust manager recorded,
            // falling back to the exception's message.
            closeQuietly(sslsocket);
            CertificateValidationException validationException = validatingTrustManager.getValidationError();
            if (validationException != null) {
                throw new CitrixSSLException(validationException.getErrorCode(), ioException, validationException.getErrorParameters());
            } else {
                throw new CitrixSSLException("UNKNOWN_CERTIFICATE_ERROR", ioException, new Object[] {ioException.getMessage()});
            }
        }

        Log.i("certificate", "localSSLSocket" + sslsocket);
        return sslsocket;
    }

    /**
     * Returns 0 for a plain socket; for an SSL socket it adds 5 to amounts picked by the suite
     * name: 5 + 8 + 16 = 29 for any 3DES suite, 5 + 20 = 25 for other SHA suites and 5 + 16 = 21
     * otherwise, e.g. "TLS_RSA_WITH_AES_128_CBC_SHA" gives 25.
     */
    public static int getFramingOverhead(Socket socket) {
        int j = 0;
        if (socket instanceof SSLSocket) {
            SSLSocket sslsocket = (SSLSocket) socket;
            String s = sslsocket.getSession().getCipherSuite();

            int l = 0;
            int k;
            if (s.indexOf("3DES") >= 0) {
                l = 8;
                k = 16;
            } else {
                // A 3DES suite gets 16 even when its name contains SHA, because the SHA test is
                // only reached in this branch.
                k = s.indexOf("SHA") < 0 ? 16 : 20;
            }
            j = 5 + (l + k);
        }
        return j;
    }

    /**
     * Only works for a socket from createSslSocket: other sockets fail the cast, and a session
     * without the stored value yields null.
     */
    public static ConnectionParameters getSslParameters(Socket socket) {
        return (ConnectionParameters) ((SSLSocket) socket).getSession().getValue("CitrixSslConnectionParameters");
    }

    /**
     * True only when the deployment property is "true" in any case, the deploy service classes
     * load and report isIExplorer true, and os.name starts with the checked prefix; any exception,
     * such as those classes being absent, leaves it false.
     */
    private static boolean isInternetExplorerKeystore() {
        boolean flag = false;
        try {
            String property = System.getProperty("deployment.security.browser.keystore.use");
            Boolean useBrowserKeystore = new Boolean(property);
            if (useBrowserKeystore.booleanValue()) {
                Class serviceManagerClass = Class.forName("com.sun.deploy.services.ServiceManager");
                java.lang.reflect.Method getServiceMethod = serviceManagerClass.getMethod("getService", new Class[0]);
                Class serviceClass = Class.forName("com.sun.deploy.services.Service");
                Object service = getServiceMethod.invoke(null, new Object[0]);
                java.lang.reflect.Method isIExplorerMethod = serviceClass.getMethod("isIExplorer", new Class[0]);
                Boolean isIExplorer = (Boolean) isIExplorerMethod.invoke(service, new Object[0]);
                String osName = System.getProperty("os.name", "");
                if (osName.startsWith("Windows") && isIExplorer != null && isIExplorer.booleanValue()) {
                    flag = true;
                }
            }
        }
        catch (Exception exception) {
        }
        return flag;
    }

    /**
     * Reaches the deploy service's browser SSL root store by reflection, loads it and keeps only
     * X509Certificate items; a null service or store, or any failure, gives an empty array rather
     * than null.
     */
    private static X509Certificate[] loadBrowserRootCertificates() {
        try {
            Class serviceManagerClass = Class.forName("com.sun.deploy.services.ServiceManager");
            java.lang.reflect.Method getServiceMethod = serviceManagerClass.getMethod("getService", new Class[0]);
            Class serviceClass = Class.forName("com.sun.deploy.services.Service");
            Object service = getServiceMethod.invoke(null, new Object[0]);
            Class certStoreClass = Class.forName("com.sun.deploy.security.CertStore");
            java.lang.reflect.Method getCertStoreMethod = serviceClass.getMethod("getBrowserSSLRootCertStore", new Class[0]);
            java.lang.reflect.Method loadMethod = certStoreClass.getMethod("load", new Class[0]);
            java.lang.reflect.Method iteratorMethod = certStoreClass.getMethod("iterator", new Class[] {
                Integer.TYPE
            });
            Object certStore = null;
            if (service != null) {
                certStore = getCertStoreMethod.invoke(service, new Object[0]);
            }
            if (certStore != null) {
                loadMethod.invoke(certStore, new Object[0]);
                Iterator iterator = (Iterator) iteratorMethod.invoke(certStore, new Object[] {
                    new Integer(1)
                });
                ArrayList certificates = new ArrayList();
                while (iterator.hasNext()) {
                    // The static field doubles as the loop variable, so it ends up holding the
                    // last item iterated.
                    browserCertificate = iterator.next();
                    if (browserCertificate instanceof X509Certificate) {
                        certificates.add((X509Certificate) browserCertificate);
                    }
                }
                X509Certificate result[] = new X509Certificate[certificates.size()];
                result = (X509Certificate[]) certificates.toArray(result);
                return result;
            }
        }
        catch (Exception exception) {
        }
        return (new X509Certificate[0]);
    }

    /**
     * Adds each certificate as a trusted entry through KeyStore.setEntry, reached by reflection,
     * with a null protection parameter; null or empty input does nothing. Aliases are the issuer
     * name, "[" and the index, e.g. "CN=Root[0", so certificates from one issuer still get
     * distinct aliases within a call.
     */
    private static void addCertificatesToKeyStore(X509Certificate certificate[], KeyStore keystore) throws Exception {
        if (certificate != null && certificate.length > 0) {
            Class protectionParameterClass = Class.forName("java.security.KeyStore$ProtectionParameter");
            Class trustedEntryClass = Class.forName("java.security.KeyStore$TrustedCertificateEntry");
            Class entryClass = Class.forName("java.security.KeyStore$Entry");
            Class keyStoreClass = keystore.getClass();
            // The String and Certificate Class objects come from the static cache and are loaded
            // only on the first call.
            java.lang.reflect.Method method = keyStoreClass.getMethod("setEntry", new Class[] {
                    stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, entryClass, protectionParameterClass
            });
            Class constructorParams[] = new Class[1];
            Class certificateParamClass;
            if (certificateClass == null) {
                certificateParamClass = loadClass("java.security.cert.Certificate");
                certificateClass = certificateParamClass;
            } else {
                certificateParamClass = certificateClass;
            }
            constructorParams[0] = certificateParamClass;
            Constructor constructor = trustedEntryClass.getConstructor(constructorParams);
            for (int i = 0; i < certificate.length; i++) {
                String alias = (new StringBuilder(String.valueOf(certificate[i].getIssuerDN().getName()))).append("[").append(i).toString();
                Object entry = constructor.newInstance(new Object[] {
                    certificate[i]
                });
                method.invoke(keystore, new Object[] {
                        alias, entry, null
                });
            }
        }
    }

    /**
     * Ignores close failures so that the caller's original error is the one thrown.
     */
    private static void closeQuietly(SSLSocket sslsocket) {
        try {
            sslsocket.close();
        }
        catch (IOException ignored) {
        }
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError, so callers need not handle
     * ClassNotFoundException.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError();
        }
    }

}
