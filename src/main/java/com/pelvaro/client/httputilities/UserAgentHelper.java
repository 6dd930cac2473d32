/*
 * Lazily builds the user-agent header value once per process from the app's version constant, the
 * Android release and the build display string. instance() is synchronized so that concurrent
 * first calls create it only once, and every later caller gets the same string.
 */
package com.pelvaro.client.httputilities;

import android.os.Build;

import com.pelvaro.client.VERSION;

public class UserAgentHelper {

    private static String m_userAgent = null;
    private static UserAgentHelper m_instance = null;

    private UserAgentHelper() {
    }

    private void buildUserAgentString() {
        final String version = Build.VERSION.RELEASE;
        final String display = Build.DISPLAY;

        m_userAgent = "CitrixReceiver/" + VERSION.CR_VERSION_STRING + " "
                + "Android/" + version + " " + display;
    }

    public String getUserAgentString() {
        return m_userAgent;
    }

    public static synchronized UserAgentHelper instance() {

        if (null == m_instance) {
            m_instance = new UserAgentHelper();
            m_instance.buildUserAgentString();
        }

        return m_instance;
    }

}
