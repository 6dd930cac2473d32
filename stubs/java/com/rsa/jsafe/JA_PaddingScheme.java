// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** Base of the padding schemes. */
abstract class JA_PaddingScheme extends JSAFE_Object {
    /** No parameters by default: null or an empty array only. */
    void setInstantiationParameters(int[] params) throws JSAFE_InvalidParameterException {
        if (params != null && params.length != 0)
            throw new JSAFE_InvalidParameterException("Incorrect number of padding parameters: expected none.");
    }
}
