package com.pelvaro.sdk.cgp;

/**
 * User interface to be implemented by an actual CGP user. The CGPCore class
 * uses this interface to inform the user about events such as session
 * establishment and data that should be sent over the underlying tunnel.
 */
public interface CGPUser {

    /**
     * Called when the CGP tunnel has been established.
     */
    void sessionAccepted();

    /**
     * Called when the CGP tunnel has been closed.
     */
    void sessionClosed();

    /**
     * Called when the CGP tunnel is about to be closed. Once this method has
     * been called, no more data must be written to the tunnel.
     */
    void sessionClosing();

    /**
     * Called when the CGP tunnel has been reestablished.
     */
    void sessionResumed();

    /**
     * Called when the CGP implementation needs to transmit data over the
     * underlying tunnel.
     * 
     * @param buffer
     *        The data to be transmitted.
     * @param offset
     *        The offset in <tt>buffer</tt>.
     * @param length
     *        The number of valid bytes in <tt>buffer</tt>.
     */
    void writeData(byte[] buffer, int offset, int length);
}
