/*
 * Mutable integer point with public x and y. The copying constructor and setLocation copy
 * coordinates from another point, and translate shifts the point in place.
 */
package com.pelvaro.client.graphics;

public class CtxPoint {

    public int x,y;

    public CtxPoint() {
        this(0, 0);
    }

    public CtxPoint(CtxPoint p) {
        this(p.x, p.y);
    }

    public CtxPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    public void setLocation(CtxPoint p) {
        this.x = p.x;
        this.y = p.y;
    }

    /**
     * Adds the offsets in place; int overflow wraps without error.
     */
    public void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
