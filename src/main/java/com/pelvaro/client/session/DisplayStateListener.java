package com.pelvaro.client.session;

/**
 * Told when the session's display mode changes; preDisplayChange may veto a change.
 */
public interface DisplayStateListener
{
    public void displayOff(DisplayStateEvent evt);

    public void displayWindowed(DisplayStateEvent evt);

    public void displaySeamless(DisplayStateEvent evt);

    public void displayFullScreen(DisplayStateEvent evt);

    /**
     * @return true to veto the proposed mode change
     */
    public boolean preDisplayChange(DisplayStateEvent evt);
}
