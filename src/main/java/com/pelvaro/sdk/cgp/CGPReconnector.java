/*
 * Decides whether a failed connection retries, supplies its new Socket, and receives the outcome.
 */
package com.pelvaro.sdk.cgp;

import java.io.IOException;
import java.net.Socket;

public interface CGPReconnector {
    void reconnectFailed();

    Socket reconnectSocket() throws IOException;

    void reconnectSucceeded();

    boolean shouldReconnect(Exception exception);
}
