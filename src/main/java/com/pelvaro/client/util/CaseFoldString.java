package com.pelvaro.client.util;

public class CaseFoldString implements Cloneable
{
    private final String mixed;
    private final String upper;

    public CaseFoldString(String s) 
    {
        mixed = s;
        upper = s.toUpperCase().intern();
    }
    
    /**
     * Get a string representation of this string.
     *
     * @return the string representation of this string.
     */
    public String toString() 
    {
        return mixed.toString();
    }
    
    /**
     * Compute a hashcode based on this string, ignoring case.
     *
     * @return a hashcode computed from this string ignoring case.
     */
    public int hashCode() 
    {
        return upper.hashCode();
    }
    
    /**
     * Compares this string to the specified object. The result is true if and 
     * only if the argument is a CaseFoldString or a String that represents 
     * the same sequence of characters as this string, ignoring case.
     *
     * @return  true if the Strings are the same.
     */
    public boolean equals(Object o) 
    {
        return o == this || (o instanceof CaseFoldString ?
                             upper == ((CaseFoldString)o).upper :
                             (o instanceof String && ((String)o).equalsIgnoreCase(upper)));
    }
}
