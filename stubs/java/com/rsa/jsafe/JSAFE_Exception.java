// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** Base of the JSAFE checked exceptions. */
public class JSAFE_Exception extends Exception {
    public JSAFE_Exception(String message) {
        super(message);
    }
}
