package com.rsa.jsafe;

import java.io.Serializable;

/**
 * 
 * The JA_RC5Key class represents a key for the RC5 algorithm.  
 *
 */

public class JA_RC5Key 
extends JSAFE_SecretKey
implements Cloneable, Serializable {

    /**
     * Constructs an empty instance of a JA_RC5Key.
     *
     */

    public JA_RC5Key() {
        // A default instance accepts 0 to 2040 bits, that is, up to 255 bytes.
        super(getAlgName(), getMIN_KEY_BITS(), getMAX_KEY_BITS());
    }

    /**
     * This constructor allows deriving classes to set their own
     * min/max key bit lengths.
     *
     * @param classname name of the deriving algorithm
     * @param min_key_bits minimum key bit length
     * @param max_key_bits maximum key bit length
     */

    protected JA_RC5Key(String classname, int min_key_bits, int max_key_bits) {
        super(classname, min_key_bits, max_key_bits);
    }


    /**
     * gets the minimum key bit for this algorithm
     * @return minimum key bit
     */
     
    protected static int getMIN_KEY_BITS() {
        // Zero bits is accepted, and RCInit expands an empty key into one zero word.
        return 0;
    }

    /**
     * gets the max key bit for this algorithm
     * @return max key bit
     */
     
    protected static int getMAX_KEY_BITS() {
        return 2040;
    }

    /**
     * gets the default key bit for this algorithm
     * @return default key bit
     */
     
    protected static int getDEFAULT_KEY_BITS() {
        return 128;
    }


    /**
     * The algorithm name specific to the derived algorithm
     * @return algorithm name
     */

    public static String getAlgName() {
        return "RC5";
    }


    /**
     * Function for determining the length, in bits, of a key that this generator
     * will generate
     * @param length length in bits, or -1 for the default
     * @return length in bits
     */

    protected int getKeyBitLength(final int length) {

        // -1 selects the 128-bit default. Any other value, even one outside the min/max range, is
        // returned unchanged here.
        if (length == -1)
            return getDEFAULT_KEY_BITS();
        return length;
    }


}
