package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

/**
 * Base class for the result of an Access Gateway authentication: the task status, the
 * config.xml path found after a successful logon, and the edition's session cookies.
 */
public abstract class AgAuthResult {

    /**
     * Outcome of an Access Gateway authentication task.
     */
    public enum AgAuthTaskResult {
        StatusSuccess,
        StatusInvalidAddress,
        StatusAuthenticationFailed,
        StatusUserCancelled,
        StatusPreAuthEnabled,
        StatusNewPinRequired,
        StatusNextTokencodeRequired,
        StatusIoException,
        StatusUnexpectedResponse,
        StatusProtocolException,
        StatusEpaEnabled,
        StatusConfigXmlPathNotDetermined
    }

    private AgAuthTaskResult m_taskResult;
    private String m_configXmlPath;

    /**
     * @return the task status, or <code>null</code> if none has been set yet
     */
    public AgAuthTaskResult getTaskResult() {
        return m_taskResult;
    }

    public void setTaskResult(AgAuthTaskResult taskResult) {
        m_taskResult = taskResult;
    }

    /**
     * @return the config.xml URL determined during authentication, or <code>null</code>
     */
    public String getConfigXmlPath() {
        return m_configXmlPath;
    }

    public void setConfigXmlPath(String configXmlPath) {
        m_configXmlPath = configXmlPath;
    }

    /**
     * Gets the cookies to send with later requests to the authenticated gateway.
     *
     * @return the cookies, or <code>null</code> if there are none
     */
    public abstract CookieKeyValuePair[] getCookies();

    /**
     * Forgets the session cookies.
     */
    public abstract void clearCookies();
}
