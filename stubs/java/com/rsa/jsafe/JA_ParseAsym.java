// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** Parser of the names of one kind of transformation; see JA_ParseSpecificTrans. */
final class JA_ParseAsym extends JA_ParseSpecificTrans {
}
