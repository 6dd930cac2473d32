// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** A padding scheme for asymmetric ciphers. */
interface JA_AsymmetricPaddingScheme {
    int getMaxInputLen(int inputBytesConsumed);
}
