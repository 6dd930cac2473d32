// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** Marker of a stream cipher implementation (JA_RC4). */
interface JA_AlgaeStreamCipher extends JA_AlgaeSymmetricCipher {
}
