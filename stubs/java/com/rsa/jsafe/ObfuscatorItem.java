// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
// It masks one registered key array in memory; it hides no strings and decodes none.
package com.rsa.jsafe;

/** One registered array and its XOR mask; getPower() tells whether the array is masked now. */
final class ObfuscatorItem implements java.io.Serializable {
    private Object data;
    private ObfuscatorItemFunction function;
    private final int type;
    private boolean masked;

    ObfuscatorItem(Object data, int type) {
        this.data = data;
        this.type = type;
        this.function = new ObfuscatorItemFunction(type);
    }

    synchronized void obfuscate() {
        if (!masked && data != null) {
            function.performXOR(data);
            masked = true;
        }
    }

    synchronized void deobfuscate() {
        if (masked && data != null) {
            function.performXOR(data);
            masked = false;
        }
    }

    /** Zeroes the array and the mask; the next obfuscate() draws a new mask. */
    synchronized void overwrite() {
        JSAFE_Obfuscator.overwrite(data);
        function.destroy();
        function = new ObfuscatorItemFunction(type);
        masked = false;
    }

    synchronized boolean getPower() {
        return masked;
    }
}
