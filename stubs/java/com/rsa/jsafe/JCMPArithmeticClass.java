// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** Chooses the JCMPInteger implementation used by default. */
final class JCMPArithmeticClass {
    private JCMPArithmeticClass() {
    }

    static Class getDefaultClass() {
        return JCMPInt.class;
    }
}
