// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/**
 * SHA-1 as the FIPS 186-2 signature-generation G function (appendix 3.2) uses it: the chaining
 * values start from the standard ones rotated by one word.
 */
class JA_SHA1DSASignatureVariant extends JA_SHA1 {
    JA_SHA1DSASignatureVariant() {
    }

    public void digestInit() {
        super.digestInit();
        state1 = 0xefcdab89;
        state2 = 0x98badcfe;
        state3 = 0x10325476;
        state4 = 0xc3d2e1f0;
        state5 = 0x67452301;
    }

    protected JA_SHA1 newEmptyObject() {
        return new JA_SHA1DSASignatureVariant();
    }
}
