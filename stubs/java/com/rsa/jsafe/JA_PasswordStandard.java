// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** A password-based key derivation taking an iteration count and a salt. */
interface JA_PasswordStandard {
    void setInstantiationParameters(int[] params) throws JSAFE_InvalidParameterException;

    void setSalt(byte[] salt, int offset, int len);
}
