/*
 * Serves one stored profile by reading it from an Android Cursor, so the settings come from the
 * row the cursor points at. The constructor moves the cursor to its first row and refuses an empty
 * result. refresh re-runs the query and goes back to that first row. Each getter looks up a column
 * by name and reads it from the current row, and integer flags become booleans by treating any
 * non-zero value as true.
 */
package com.pelvaro.client.profilemanager.profileproxy;

import android.database.Cursor;

public class DatabaseBackedProfileProxy implements ProfileProxy
{
    /**
     * Shared by every getter; none of them moves it, so it must stay on the profile row that the
     * constructor or refresh placed it on.
     */
    Cursor m_cursor;
    public DatabaseBackedProfileProxy(Cursor profileCursor) throws InvalidProfileException
    {
        m_cursor = profileCursor;
        // moveToFirst returns false when the result has no rows, which is how a missing account is
        // detected; on success the cursor is left on the row the getters read.
        boolean bDataPresent = m_cursor.moveToFirst();
        if(bDataPresent == false)
            throw new InvalidProfileException("Account not defined in database");
    }

    @Override
    public void refresh()
    {
        m_cursor.requery();
        // Re-running the query can change which row the cursor is on, so it is moved back to the
        // first row before any getter reads again.
        m_cursor.moveToFirst();    
    }

    @Override
    public boolean isKeepScreenOn()
    {
        int setting = m_cursor.getInt((m_cursor.getColumnIndex("keepDisplayOn")));
        // Non-zero counts as on: a stored 1, or any other value such as 2, gives true; only 0
        // gives false.
        return !(setting == 0);
    }

    @Override
    public int getSessionResolution()
    {
        return m_cursor.getInt((m_cursor.getColumnIndex("sessionResolution")));
    }

    @Override
    public boolean isExtendedKeyboardEnabled()
    {
        int setting = m_cursor.getInt((m_cursor.getColumnIndex("enableExtendedKeyboard")));
        return !(setting == 0);
    }

    @Override
    public int getExtendedKeyboardMap()
    {
        return m_cursor.getInt((m_cursor.getColumnIndex("keyboardmap")));
    }

    @Override
    public int getSDCardAccessLevel()
    {
        return m_cursor.getInt((m_cursor.getColumnIndex("sdCardAccessLevel")));
    }

    @Override
    public int getScreenOrientation()
    {
        return m_cursor.getInt((m_cursor.getColumnIndex("screenOrientation")));
    }

    @Override
    public boolean isStartCentered()
    {
        return m_cursor.getInt((m_cursor.getColumnIndex("startCentered")))==0? false: true;
    }

    @Override
    public String getApplistCacheFileName()
    {
        return m_cursor.getString((m_cursor.getColumnIndex("cachedAppListFileName")));
    }

    @Override
    public String getAddress()
    {
        return m_cursor.getString((m_cursor.getColumnIndex("hostName")));
    }

    @Override
    public int getAgAuthMode()
    {
        return m_cursor.getInt((m_cursor.getColumnIndex("agAuth")));
    }

    @Override
    public int getAgType()
    {
        return m_cursor.getInt((m_cursor.getColumnIndex("agType")));
    }

    @Override
    public String getDomain()
    {
        return m_cursor.getString((m_cursor.getColumnIndex("domain")));
    }

    @Override
    public String getProfileName()
    {
        return m_cursor.getString((m_cursor.getColumnIndex("profileName")));
    }

    @Override
    public boolean isSafeToReadApplist()
    {
        int safe = m_cursor.getInt((m_cursor.getColumnIndex("safeReadApplist")));
        return !(safe == 0);
    }

    @Override
    public String getUsername()
    {
        return m_cursor.getString((m_cursor.getColumnIndex("userName")));
    }

    @Override
    public boolean isUsingAccessGateway()
    {
        int usingAg = m_cursor.getInt((m_cursor.getColumnIndex("useAg")));
        return !(usingAg == 0);
    }

    @Override
    public boolean bAskBeforeExiting()
    {
        int ask = m_cursor.getInt((m_cursor.getColumnIndex("askBeforeExiting")));
        return !(ask == 0);
    }
    @Override
    public int getInitialZoom()
    {
        return m_cursor.getInt((m_cursor.getColumnIndex("initialZoom")));

    }
}
