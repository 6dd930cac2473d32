/*
 * Application subclass holding static state for the process: the current status code, a string
 * value, and flags and constants that other code reads. onCreate records the instance and resets
 * the code to g_nID_INIT, so getID() returns 0 only until Android creates the Application.
 */
package com.pelvaro.client.global;

import android.app.Application;

public class appValues extends Application
{
    public static final int g_nID_INIT = -1;
    public static final int g_nID_STOP = -2;
    public static final int g_nID_EXIT = -3;
    public static final int g_nRet_SUCCESS = 1;
    public static final int g_nTime_Wait = 90000;
    public static boolean g_bLicMon_RUN = false;

    /**
     * Null until onCreate runs.
     */
    private static appValues instance;

    /**
     * Replaced by each setID call and read by CustomDialog.showText.
     */
    private static int  m_nID = 0;
    private static String m_sData = "";

    public static boolean  g_bLIC_RUN = false;

    public static appValues getInstance()
    {
        return instance;
    }

    public static String getString()
    {
        return m_sData;
    }

    public static void setString(String sData)
    {
        m_sData = sData;
    }

    public static int getID()
    {
        return m_nID;
    }

    public static void setID(int nID)
    {
        m_nID = nID;
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        instance = this;
        m_nID = g_nID_INIT;
    }
}
