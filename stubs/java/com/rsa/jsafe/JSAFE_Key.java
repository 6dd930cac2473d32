// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** Base of the key objects. */
public abstract class JSAFE_Key extends JSAFE_Object {

    /**
     * Compares two key arrays by value; masked arrays are unmasked for the comparison and masked
     * again afterwards. Two nulls are equal.
     */
    boolean compareKeyArrays(byte[] a, ObfuscatorItem aItem, byte[] b, ObfuscatorItem bItem) {
        if (a == null || b == null)
            return a == b;
        boolean aMasked = aItem != null && aItem.getPower();
        boolean bMasked = bItem != null && bItem.getPower() && bItem != aItem;
        if (aMasked)
            aItem.deobfuscate();
        if (bMasked)
            bItem.deobfuscate();
        try {
            return java.util.Arrays.equals(a, b);
        } finally {
            if (aMasked)
                aItem.obfuscate();
            if (bMasked)
                bItem.obfuscate();
        }
    }

    /**
     * Copies the JSAFE-level state of another key into this one (used by clone()). The JSAFE
     * level of a key in this replacement holds no state of its own, so there is nothing to copy.
     */
    void setJSAFELevelValues(JSAFE_Key other) {
    }
}
