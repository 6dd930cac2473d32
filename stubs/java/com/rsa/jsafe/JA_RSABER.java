// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** The DER AlgorithmIdentifiers of RSA encryption and RSA signatures, through JA_AlgID. */
final class JA_RSABER {
    private static final byte[] NULL_PARAMS = { 0x05, 0x00 };

    private JA_RSABER() {
    }

    /** RSA encryption with the given padding: name "RSA/&lt;padding&gt;", NULL parameters. */
    static byte[] getDERAlgorithmID(JA_RSA rsa, JA_AsymmetricPaddingScheme pad)
            throws JSAFE_UnimplementedException {
        String name = "RSA" + (pad instanceof JA_SymmetricPaddingScheme
                ? "/" + ((JA_SymmetricPaddingScheme) pad).getPaddingScheme() : "");
        return encode(name);
    }

    /** An RSA signature with the given digest: name "&lt;digest&gt;/RSA/&lt;padding&gt;", NULL parameters. */
    static byte[] getDERAlgorithmID(JA_RSA rsa, JA_AlgaeDigest dig, JA_SignaturePaddingScheme pad,
            String context, boolean ambiguousContext) throws JSAFE_UnimplementedException {
        String name = dig.getAlgorithm() + "/RSA" + (pad instanceof JA_SymmetricPaddingScheme
                ? "/" + ((JA_SymmetricPaddingScheme) pad).getPaddingScheme() : "");
        return encode(name);
    }

    private static byte[] encode(String name) throws JSAFE_UnimplementedException {
        try {
            return JA_AlgID.derEncodeAlgID(name, 11, 15, NULL_PARAMS, 0, NULL_PARAMS.length);
        } catch (JSAFE_InputException e) {
            throw new JSAFE_UnimplementedException("DER for " + name + " unknown");
        }
    }
}
