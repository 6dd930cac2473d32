package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

/**
 * This class represents the Access Gateway Authentication Result details.
 *
 * It holds relavant authentication cookies for an Access Gateway Authentication Session.
 * After a successful authentication this class can be used to obtain the relevant cookies.
 * These cookies are used in future communication with the authenticated Access Gateway.
 */
public class AgAuthResultAdvEdition extends AgAuthResult {
    /**
     * These three cookies are returned after a successful authentication and are sent by
     * getCookies.
     */
    private String m_masterCtxPsCookie;
    private String m_masterSessionIdCookie;
    private String m_ctxGatewayTicketCookie;

    /**
     * These two are sent by getCookiesForCredentialsPost while credentials are being posted.
     */
    private String m_logonSessionIdCookie;
    private String m_logonSessionIndexCookie;

    /**
     * Gets a list of cookies to add to a request being made to Citrix Access Gateway
     * for posting credentials. all the relevant values from the previous request to
     * Access Gateway will be present in the cookies.
     *
     * @return cookies relevant for the next request to Access Gateway
     */
    public CookieKeyValuePair[] getCookiesForCredentialsPost() {
        // Returns null rather than an empty array when neither logon cookie is set, so callers
        // must check for null.
        CookieKeyValuePair cookies[] = null;
        int cookieCount = 0;

        if (m_logonSessionIdCookie != null)
            cookieCount++;

        if (m_logonSessionIndexCookie != null)
            cookieCount++;

        // The array is sized from the count above so it has no empty slots. Each check below must
        // match its counting check exactly.
        if (cookieCount > 0) {
            cookies = new CookieKeyValuePair[cookieCount];
            int i = 0;
            if (m_logonSessionIdCookie != null)
                cookies[i++] = new CookieKeyValuePair("LOGON_SESSION_ID", m_logonSessionIdCookie);

            // This is the last possible slot, so the index is not advanced.
            if (m_logonSessionIndexCookie != null)
                cookies[i] = new CookieKeyValuePair("LOGON_SESSION_INDEX", m_logonSessionIndexCookie);
        }
        return cookies;
    }
    
    /**
     * Gets a list of cookies to add to a request being made to Citrix Access Gateway
     * to establish a new session with Access Gateway. These cookies are returned from
     * the server as part of a succesful authentication request.
     *
     * @return cookies relevant for the next request to Access Gateway
     */
    public CookieKeyValuePair[] getCookies() {
        // Cookies come out in the fixed order MASTER_CTX_PS_KEY, MASTER_SESSION_ID, CtxGwyTicket,
        // skipping unset ones; the result is null when none are set.
        CookieKeyValuePair cookies[] = null;
        int cookieCount = 0;

        if (m_masterCtxPsCookie != null)
            cookieCount++;

        if (m_masterSessionIdCookie != null)
            cookieCount++;

        if (m_ctxGatewayTicketCookie != null)
            cookieCount++;

        if (cookieCount > 0) {
            cookies = new CookieKeyValuePair[cookieCount];
            int i = 0;
            if (m_masterCtxPsCookie != null)
                cookies[i++] = new CookieKeyValuePair("MASTER_CTX_PS_KEY", m_masterCtxPsCookie);

            if (m_masterSessionIdCookie != null)
                cookies[i++] = new CookieKeyValuePair("MASTER_SESSION_ID", m_masterSessionIdCookie);

            if (m_ctxGatewayTicketCookie != null)
                cookies[i] = new CookieKeyValuePair("CtxGwyTicket", m_ctxGatewayTicketCookie);
        }
        return cookies;
    }

    /**
     * Sets the MASTER_CTX_PS_KEY cookie for authentication result.
     *
     * @param value new cookie value
     */
    public void setMasterCtxPsKeyCookie(String value) {
        // A null value is ignored, so a cookie once set stays until clearCookies runs.
        if (value != null)
            m_masterCtxPsCookie = value;
    }
    /**
     * Sets the MASTER_SESSION_ID cookie for authentication result.
     *
     * @param value new cookie value
     */
    public void setMasterSessionIdCookie(String value) {
        if (value != null)
            m_masterSessionIdCookie = value;
    }

    /**
     * Sets CtxGwyTicket cookie for authentication result.
     *
     * @param value new cookie value
     */
    public void setCtxGatewayTicketCookie(String value) {
        if (value != null)
            m_ctxGatewayTicketCookie = value;
    }

    /**
     * Gets the MASTER_CTX_PS_KEY cookie for authentication result.
     *
     * @return cookie value or <code>null</code> if not set
     */
    public String getMasterCtxPsKeyCookie() {
        return m_masterCtxPsCookie;
    }

    /**
     * Gets the MASTER_SESSION_ID cookie for authentication result.
     * @return cookie value or <code>null</code> if not set
     */
    public String getMasterSessionIdCookie() {
        return m_masterSessionIdCookie;
    }

    /**
     * Gets CtxGwyTicket cookie for authentication result.
     * @return cookie value or <code>null</code> if not set
     */
    public String getCtxGatewayTicketCookie() {
        return m_ctxGatewayTicketCookie;
    }

    /**
     * Gets LOGON_SESSION_ID cookie for authentication result.
     * @return cookie value or <code>null</code> if not set
     */
    public String getLogonSessionIdCookie() {
        return m_logonSessionIdCookie;
    }

    /**
     * Gets LOGON_SESSION_INDEX cookie for authentication result.
     * @return cookie value or <code>null</code> if not set
     */
    public String getLogonSessionIndexCookie() {
        return m_logonSessionIndexCookie;
    }

    /**
     * Sets the LOGON_SESSION_ID cookie for authentication result.
     *
     * @param value new cookie value
     */
    public void setLogonSessionIdCookie(String value) {
        if (value != null)
            m_logonSessionIdCookie = value;
    }

    /**
     * Sets the LOGON_SESSION_INDEX cookie for authentication result.
     *
     * @param value new cookie value
     */
    public void setLogonSessionIndexCookie(String value) {
        if (value != null)
            m_logonSessionIndexCookie = value;
    }

    /**
     * Resets all five cookies. This is the only way to return a field to null, since the setters
     * ignore null.
     */
    public void clearCookies() {
        m_logonSessionIdCookie = null;
        m_logonSessionIndexCookie = null;
        m_masterSessionIdCookie = null;
        m_masterCtxPsCookie = null;
        m_ctxGatewayTicketCookie = null;
    }

}
