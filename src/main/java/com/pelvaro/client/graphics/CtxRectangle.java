/*
 * Mutable integer rectangle defined by a top-left corner plus width and height. Its containment,
 * overlap, intersection and union methods all compare the edges x to x+width and y to y+height.
 */
package com.pelvaro.client.graphics;

public class CtxRectangle {

    public int x,y,width,height;

    public CtxRectangle() {
        this(0,0,0,0);
    }

    public CtxRectangle(CtxRectangle r) {
        this(r.x,r.y,r.width,r.height);
    }

    public CtxRectangle(int x, int y, int width, int height) {
        this.x=x;
        this.y=y;
        this.width=width;
        this.height=height;
    }

    public CtxRectangle(int width, int height) {
        this(0,0,width,height);
    }

    public CtxRectangle(CtxDimension d) {
        this(0,0,d.width,d.height);
    }

    public CtxDimension getSize() {
        return new CtxDimension(width,height);
    }

    public void setBounds(CtxRectangle r) {
        setBounds(r.x,r.y,r.width,r.height);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(CtxPoint p) {
        return contains(p.x,p.y);
    }

    /**
     * Strict comparisons exclude points on any edge: with x=0 and width=10, x=0 and x=10 return
     * false and x=5 returns true.
     */
    public boolean contains(int x, int y) {
        return x>this.x && x<this.x+this.width && y>this.y && y<this.y+this.height;
    }

    public void setSize(CtxDimension d) {
        setSize(d.width, d.height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns a new rectangle clipped to the overlap of both, or an all-zero rectangle when they
     * do not overlap. For example, (0,0,10,10) with (5,5,10,10) raises rx and ry to 5 and keeps
     * the right and bottom edges at 10, giving (5,5,5,5).
     */
    public CtxRectangle intersection(CtxRectangle r) {
        if ( !intersects(r) ) {
            return new CtxRectangle(0,0,0,0);
        }
        int rx1 = x + width, ry1 = y + height;
        int rx2 = r.x, ry2 = r.y;
        int rx3 = r.x + r.width, ry3 = r.y + r.height;
        int rx=x,rxw=rx1,ry=y,ryh=ry1;
        if ( rx2 > x ) rx = rx2;
        if ( rx3 < rx1 ) rxw = rx3;
        if ( ry2 > y ) ry = ry2;
        if ( ry3 < ry1 ) ryh = ry3;
        return new CtxRectangle(rx, ry, rxw-rx, ryh-ry);
    }

    /**
     * Smallest rectangle covering both: (0,0,10,10) with (5,5,10,10) keeps the origin at 0,0 and
     * moves the right and bottom edges to 15, giving (0,0,15,15).
     */
    public CtxRectangle union(CtxRectangle r) {
        int rx1 = x + width, ry1 = y + height;
        int rx2 = r.x, ry2 = r.y;
        int rx3 = r.x + r.width, ry3 = r.y + r.height;
        int rx=x,rxw=rx1,ry=y,ryh=ry1;
        if ( rx2 < x ) rx = rx2;
        if ( rx3 > rx1 ) rxw = rx3;
        if ( ry2 < y ) ry = ry2;
        if ( ry3 > ry1 ) ryh = ry3;
        return new CtxRectangle(rx, ry, rxw-rx, ryh-ry);
    }

    /**
     * Inclusive comparisons make rectangles that only share an edge count as intersecting:
     * (0,0,10,10) and (10,0,5,5) return true, and intersection then yields (10,0,0,5).
     */
    public boolean intersects(CtxRectangle r) {
        int rx1 = x + width, ry1 = y + height;
        int rx2 = r.x, ry2 = r.y;
        int rx3 = r.x + r.width, ry3 = r.y + r.height;
        return rx3 >= x && rx2 <= rx1 && ry3 >= y && ry2 <= ry1;
    }

    public void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * True only when both sides are zero, so a rectangle such as (0,0,0,5) is not empty here.
     */
    public boolean isEmpty() {
        return width==0 && height==0;
    }

}
