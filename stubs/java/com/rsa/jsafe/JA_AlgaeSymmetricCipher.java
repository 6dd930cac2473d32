// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

import java.security.SecureRandom;

/** A symmetric algorithm that takes instantiation parameters (RC5 rounds, RC2 bits...). */
interface JA_AlgaeSymmetricCipher {
    void setInstantiationParameters(int[] params) throws JSAFE_InvalidParameterException;
}
