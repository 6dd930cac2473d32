// Stand-in: a replacement for the missing com.rsa.asn1 package of the third-party JSAFE library,
// written from the callers in this tree (a plain BER decoder / DER encoder); not the original source.
package com.rsa.asn1;

/** A malformed encoding, or a container list that cannot be encoded. */
public class ASN_Exception extends Exception {
    public ASN_Exception(String message) {
        super(message);
    }
}
