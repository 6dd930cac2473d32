package com.pelvaro.client.pnagent.networking;

/**
 * Thrown when the PNAgent site answers HTTP 500; carries the value of the response's DPErrorId
 * header, which names the server-side error.
 */
public class PNAgent500Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private String m_dpErrorId;

    /**
     * @param dpErrorId value of the DPErrorId header, or null when the header was absent
     */
    public PNAgent500Exception(String dpErrorId) {
        super("HTTP 500, DPErrorId=" + dpErrorId);
        m_dpErrorId = dpErrorId;
    }

    /**
     * @return the DPErrorId header value, or null when the response had none
     */
    public String getError() {
        return m_dpErrorId;
    }
}
