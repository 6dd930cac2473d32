package com.pelvaro.client.pnagent;

import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;

/** This interface is implemented to be told when an application is added to or removed from the favorites.
 *
 */
public interface FavoriteChangeListener {

    /** Called when the application has been made a favorite. */
    public void onFavoriteCreated(PublishedApplication app);

    /** Called when the application is no longer a favorite. */
    public void onFavoriteRemoved(PublishedApplication app);
}
