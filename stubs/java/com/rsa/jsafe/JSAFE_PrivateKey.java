// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** A private key; getInstance builds the JA_&lt;alg&gt;PrivateKey implementation. */
public abstract class JSAFE_PrivateKey extends JSAFE_Key {

    public static JSAFE_PrivateKey getInstance(String algorithm, String device)
            throws JSAFE_UnimplementedException {
        return (JSAFE_PrivateKey) instantiate(algorithm + "PrivateKey", device);
    }

    /** A new com.rsa.jsafe.JA_&lt;name&gt; for the "Java" device (no-argument constructor). */
    static Object instantiate(String name, String device) throws JSAFE_UnimplementedException {
        if (device != null && !device.equals("Java"))
            throw new JSAFE_UnimplementedException("Unknown device: " + device);
        try {
            java.lang.reflect.Constructor<?> k = Class.forName("com.rsa.jsafe.JA_" + name).getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new JSAFE_UnimplementedException(name + " is not available.");
        }
    }

    public abstract void setKeyData(String format, byte[][] keyData)
            throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException;

    public abstract byte[][] getKeyData(String format) throws JSAFE_UnimplementedException;
}
