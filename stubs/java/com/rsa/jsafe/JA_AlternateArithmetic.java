// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** An object whose big-number arithmetic class can be chosen. */
interface JA_AlternateArithmetic {
    void setArithmetic(Class alternateClass) throws JSAFE_InvalidArithmeticException;
}
