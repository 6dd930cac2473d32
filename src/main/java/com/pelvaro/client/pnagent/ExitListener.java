package com.pelvaro.client.pnagent;

/** This interface is implemented to carry out the exit from the application list.
 *
 */
public interface ExitListener {

    /** Called once the user has confirmed the exit. */
    public void exit();
}
