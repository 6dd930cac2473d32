package com.pelvaro.client.pnagent;

/** This interface is implemented to fetch the application list again on the user's request.
 *
 */
public interface AppListRefresher {

    /** Refresh the application list from the server. */
    public void refreshAppList();
}
