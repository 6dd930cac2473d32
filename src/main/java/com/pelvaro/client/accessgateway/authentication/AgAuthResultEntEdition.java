/*
 * Holds the cookie values returned by an enterprise-type gateway after authentication and turns
 * them into name/value pairs for later requests. getCookies first counts the non-null values so
 * the array is sized exactly. It then fills the array in a fixed order: NSC_AAAC, NSC_EPAC,
 * NSC_DLGE, then the load-balance pair. It returns null when no cookie is set. These setters store
 * null as given, so passing null drops that cookie, and clearCookies drops all four.
 */
package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

public class AgAuthResultEntEdition extends AgAuthResult {
    

    private String m_nsc_aaac_cookie;
    private String m_nsc_dlge_cookie;
    private String m_nsc_epac_cookie;
    /**
     * Stored as a whole pair because its cookie name comes from the caller rather than being fixed
     * here. The same object is placed into the array that getCookies returns.
     */
    private CookieKeyValuePair m_nsc_loadBalanceCookie;
    
    public void set_nsc_aaac_cookie(String nsc_aaac_cookie) {
        m_nsc_aaac_cookie = nsc_aaac_cookie;
    }

    public void set_nsc_epac_cookie(String nsc_epac_cookie) {
        this.m_nsc_epac_cookie = nsc_epac_cookie;
    }

    public String get_nsc_aaac_cookie() {
        return m_nsc_aaac_cookie;
    }

    public String get_nsc_epac_cookie() {
        return m_nsc_epac_cookie;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.accessgateway.authentication.AgAuthResult#getCookies()
     * @return null for cookie array if there is none
     */
    public CookieKeyValuePair[] getCookies() {
        CookieKeyValuePair cookies[] = null;
        int cookieCount = 0;
        if (m_nsc_aaac_cookie != null)
            cookieCount++;
        
       
        if (m_nsc_epac_cookie != null)
            cookieCount++;
        
        if (m_nsc_dlge_cookie != null)
            cookieCount++;

        if (m_nsc_loadBalanceCookie != null)
            cookieCount++;
        
        // For example, with only NSC_AAAC and NSC_DLGE set, the count is 2 and the result is
        // [NSC_AAAC, NSC_DLGE]. Because both passes test the same fields, i always ends equal to
        // cookieCount.
        if (cookieCount > 0) {
            cookies = new CookieKeyValuePair[cookieCount];
            int i = 0;
            if (m_nsc_aaac_cookie != null) {
                cookies[i++] = new CookieKeyValuePair("NSC_AAAC", m_nsc_aaac_cookie);
            }
           
            if (m_nsc_epac_cookie != null) {
                cookies[i++] = new CookieKeyValuePair("NSC_EPAC", m_nsc_epac_cookie);
            }

            if (m_nsc_dlge_cookie != null) {
                cookies[i++] = new CookieKeyValuePair("NSC_DLGE", m_nsc_dlge_cookie);
            }

            if (m_nsc_loadBalanceCookie != null) {
                cookies[i++] = m_nsc_loadBalanceCookie;
            }
        }
        return cookies;
    }

    public void set_nsc_dlge_cookie(String value) {
        m_nsc_dlge_cookie = value;
    }

    public String get_nsc_dlge_cookie() {
        return m_nsc_dlge_cookie;
    }

    /*
     * (non-Javadoc)
     * @see com.pelvaro.client.accessgateway.authentication.AgAuthResult#clearCookies()
     */
    public void clearCookies() {
        m_nsc_aaac_cookie = null;
        m_nsc_epac_cookie = null;
        m_nsc_dlge_cookie = null;
        m_nsc_loadBalanceCookie = null;
    }

    public void setLoadBalanceCookie(CookieKeyValuePair localCookie) {
        m_nsc_loadBalanceCookie = localCookie;
    }
}
