// Stand-in: a replacement for the missing com.rsa.asn1 package of the third-party JSAFE library,
// written from the callers in this tree (a plain BER decoder / DER encoder); not the original source.
package com.rsa.asn1;

/** An INTEGER; when built for encoding it holds the given int in minimal two's complement. */
public class IntegerContainer extends ASN1Container {
    public IntegerContainer(int options, boolean dataPresent, int special, int value) {
        super(options, dataPresent, special);
        byte[] b = java.math.BigInteger.valueOf(value).toByteArray();
        setData(b, 0, b.length);
    }

    int tag() {
        return 0x02;
    }
}
