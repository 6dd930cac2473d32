/*
 * Holds a width and height that start at zero, where every constructor and setSize overload ends
 * in the two-int form.
 */
package com.pelvaro.client.graphics;

/**
 * Mutable size whose public fields callers change in place.
 */
public class CtxDimension {

    public int width, height;

    public CtxDimension() {
        this(0, 0);
    }

    /**
     * Copies the values, so later changes to either object leave the other unchanged.
     */
    public CtxDimension(CtxDimension d) {
        this(d.width, d.height);
    }

    public CtxDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSize(CtxDimension d) {
        setSize(d.width, d.height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
