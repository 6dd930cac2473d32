package com.pelvaro.client.pnagent;

import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;

import java.util.ArrayList;

/** This interface is implemented and used to provide the data for the favorites to the UI.
 *
 */
public interface FavoritesProvider {

    /** Get a flat list of all favorites available to the user. */
    public ArrayList<PublishedEntity> getAllFavorites();
}
