// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** Common base of the JSAFE objects: a device name and the wipe hook. */
public abstract class JSAFE_Object implements java.io.Serializable {

    /** Subclasses wipe their key material here; the base holds none. */
    void clearSensitiveData() {
    }

    /** Every object of this replacement runs in Java. */
    public String getDevice() {
        return "Java";
    }
}
