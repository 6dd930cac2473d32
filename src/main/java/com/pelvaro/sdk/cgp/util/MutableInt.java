package com.pelvaro.sdk.cgp.util;

/**
 * An int whose value can be changed, usable as a hash key (equal values give equal keys).
 */
public final class MutableInt {
    private int value;

    public MutableInt(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public void setIntValue(int value) {
        this.value = value;
    }

    public boolean equals(Object other) {
        return (other instanceof MutableInt) && ((MutableInt) other).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return Integer.toString(value);
    }
}
