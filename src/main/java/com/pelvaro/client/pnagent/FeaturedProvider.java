package com.pelvaro.client.pnagent;

import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;

import java.util.ArrayList;

/** This interface implemented and used to provide the data for 
 * the featured apps to the UI.
 *
 */
public interface FeaturedProvider {

    /** Get a flat list of all featured applications available to the user. */
    public ArrayList<PublishedEntity> getAllFeatured();
}
