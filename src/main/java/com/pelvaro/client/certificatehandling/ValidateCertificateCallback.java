package com.pelvaro.client.certificatehandling;

import java.security.cert.X509Certificate;

/**
 * An interface for passing in a callback for the application to prompt the user
 * for trusting a specific certificate chain
 */
public interface ValidateCertificateCallback {
  public boolean promptUserForCertificateChainTrust(X509Certificate[] chain);
}
