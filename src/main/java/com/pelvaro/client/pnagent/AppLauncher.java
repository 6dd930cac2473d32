package com.pelvaro.client.pnagent;

import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;

/** This interface is implemented to launch a published application chosen in the UI.
 *
 */
public interface AppLauncher {

    /** Called when the user asks for the given application to be launched. */
    public void onAppLaunchRequest(PublishedApplication app);
}
