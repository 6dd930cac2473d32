// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** The DER AlgorithmIdentifier of RC4 (no parameters), through JA_AlgID. */
final class JA_RC4BER {
    private JA_RC4BER() {
    }

    static byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
        try {
            return JA_AlgID.derEncodeAlgID("RC4", 17, 23, null, 0, 0);
        } catch (JSAFE_InputException e) {
            throw new JSAFE_UnimplementedException("DER for RC4 unknown");
        }
    }
}
