// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** A key for RC6: 0 to 2040 bits. */
public class JA_RC6Key extends JSAFE_SecretKey implements Cloneable {
    public JA_RC6Key() {
        super("RC6", 0, 2040);
    }
}
