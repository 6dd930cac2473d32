package com.pelvaro.client.pnagent;

import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;

/** This interface is implemented to create a home screen shortcut that launches an application.
 *
 */
public interface ShortcutCreationProvider {

    /** Create a home screen shortcut for the given application. */
    public void createApplicationShortcut(PublishedApplication app);
}
