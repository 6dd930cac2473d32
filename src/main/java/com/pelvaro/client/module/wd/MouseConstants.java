package com.pelvaro.client.module.wd;

/**
 * The mouse status constants
 *
 */
public interface MouseConstants {

    /* mouse status */
    public static final int  MOU_STATUS_MOVED         =1;   /* user mouse movement */
    /**
     * Each status is a separate bit, so several can be combined with OR.
     */
    public static final int  MOU_STATUS_B1DOWN        =2;   /* user mouse button down */
    public static final int  MOU_STATUS_B1UP          =4;   /* user mouse button up */
    public static final int  MOU_STATUS_B2DOWN        =8;   /* user mouse button down */
    public static final int  MOU_STATUS_B2UP          =16;  /* user mouse button up */
    public static final int  MOU_STATUS_B3DOWN        =32;  /* user mouse button down */
    public static final int  MOU_STATUS_B3UP          =64;  /* user mouse button up */

    /**
     * Same bit as MOU_STATUS_B3DOWN, so a status value alone cannot tell them apart.
     */
    public static final int  MOU_STATUS_WHEEL         =32;

    public static final int  MOU_STATUS_DBCLK         =128; /* double click*/
}
