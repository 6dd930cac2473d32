package com.pelvaro.client.pnagent;

/** This interface is implemented by the UI to be told when the application list is available.
 *
 */
public interface AppListAvailableListener {

    /** Called when the application list has been loaded (or reloaded) and can be shown. */
    public void onAppListAvailable();
}
