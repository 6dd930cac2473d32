// Stand-in: a replacement for the missing com.rsa.asn1 package of the third-party JSAFE library,
// written from the callers in this tree (a plain BER decoder / DER encoder); not the original source.
package com.rsa.asn1;

/**
 * An OBJECT IDENTIFIER. The two ints name a range of an OID table that is not in this tree, so
 * this replacement maps no OID to a transformation name: after decoding, data holds the OID
 * contents octets and transformation stays as given (null when none was given). Encoding an
 * OIDContainer without OID octets throws ASN_Exception.
 */
public class OIDContainer extends ASN1Container {
    public String transformation;

    public OIDContainer(int options, boolean dataPresent, int special, String transformation,
            int tableStart, int tableEnd) {
        super(options, dataPresent, special);
        this.transformation = transformation;
    }

    int tag() {
        return 0x06;
    }
}
