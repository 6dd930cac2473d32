package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

/**
 * This class represents the Access Gateway Authentication Result details.
 *
 * It holds relavant authentication cookies for an Access Gateway Authentication Session.
 * After a successful authentication this class can be used to obtain the relevant cookies.
 * These cookies are used in future communication with the authenticated access gateway.
 */
public class AgAuthResultStdEdition extends AgAuthResult {
    private String m_net6_cookie;
    private String m_net6_user_session;

    /* (non-Javadoc)
     * @see com.pelvaro.client.accessgateway.authentication.AgAuthResult#getCookies()
     */
    public CookieKeyValuePair[] getCookies() {
        // Returns net6_cookie, then net6_user_session, skipping unset ones, or null when neither
        // is set.
        CookieKeyValuePair cookies[] = null;
        int cookieCount = 0;

        if (m_net6_cookie != null)
            cookieCount++;

        if (m_net6_user_session != null)
            cookieCount++;

        if (cookieCount > 0) {
            cookies = new CookieKeyValuePair[cookieCount];
            int i = 0;
            if (m_net6_cookie != null)
                cookies[i++] = new CookieKeyValuePair("net6_cookie", m_net6_cookie);

            // This is the last possible slot, so the index is not advanced.
            if (m_net6_user_session != null)
                cookies[i] = new CookieKeyValuePair("net6_user_session", m_net6_user_session);
        }

        return cookies;
    }

    /**
     * A null value is ignored, so a value once set stays until clearCookies runs.
     */
    public void set_net6_cookie(String net6_cookie) {
        if (net6_cookie != null)
            m_net6_cookie = net6_cookie;
    }

    public void set_net6_user_session(String net6_user_session) {
        if (net6_user_session != null)
            m_net6_user_session = net6_user_session;
    }

    public String get_net6_cookie() {
        return m_net6_cookie;
    }

    public String get_net6_user_session() {
        return m_net6_user_session;
    }

    /*
     * (non-Javadoc)
     * @see com.pelvaro.client.accessgateway.authentication.AgAuthResult#clearCookies()
     */
    public void clearCookies() {
        m_net6_cookie = null;
        m_net6_user_session = null;
    }

}
