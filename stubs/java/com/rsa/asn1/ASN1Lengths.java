// Stand-in: a replacement for the missing com.rsa.asn1 package of the third-party JSAFE library,
// written from the callers in this tree (a plain BER decoder / DER encoder); not the original source.
package com.rsa.asn1;

/** BER length octets. */
public final class ASN1Lengths {
    private ASN1Lengths() {
    }

    /** How many octets the length field starting at data[offset] takes (1 for the short form). */
    public static int determineLengthLen(byte[] data, int offset) {
        int first = data[offset] & 0xff;
        return first < 0x80 ? 1 : 1 + (first & 0x7f);
    }
}
