// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/**
 * Parser of one kind of transformation name (JA_ParseTransformation picks the subtype).
 * Element [offset] of the parsed name, such as "MD5" or "RC5Key", names the implementation
 * class com.rsa.jsafe.JA_&lt;element&gt;; the result is a new instance of it, or null when there is
 * no such class with a no-argument constructor.
 */
abstract class JA_ParseSpecificTrans {
    Object getJavaObject(String[] elements, int offset, String javaInterfaceName, String[] request) {
        if (elements == null || offset < 0 || offset >= elements.length || elements[offset] == null)
            return null;
        try {
            Class<?> c = Class.forName(JA_ParseTransformation.standardPrefix + elements[offset]);
            java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }
}
