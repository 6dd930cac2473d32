// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** A message digest implementation. */
interface JA_AlgaeDigest {
    String getAlgorithm();

    int getEncodedDigestSize();
}
