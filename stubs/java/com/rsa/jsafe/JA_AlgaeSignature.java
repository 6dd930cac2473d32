// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** Marker of a signature implementation (JA_RSA). */
interface JA_AlgaeSignature {
}
