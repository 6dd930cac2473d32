package com.pelvaro.client.pnagent;

import com.pelvaro.client.pnagent.publishedcontent.PublishedApplicationFolder;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;

import java.util.ArrayList;

/** This interface is used by the application list to obtain the data for the application list.
 *
 */
public interface AppDataProvider {
    
    /** Get a hierarchical tree of all the applications, and folders containing applications. */
    public PublishedApplicationFolder getRootFolder();
    
    /** Get a flat list of all applications available to the user, useful for searching. */
    public ArrayList<PublishedEntity> getAllApps();
}
