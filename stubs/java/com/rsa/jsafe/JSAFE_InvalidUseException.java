// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

public class JSAFE_InvalidUseException extends JSAFE_Exception {
    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
