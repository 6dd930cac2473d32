package com.pelvaro.client.session;

/**
 * Told each time the session changes state.
 */
public interface SessionStateListener
{
    public void changedState(SessionStateEvent evt);
}
