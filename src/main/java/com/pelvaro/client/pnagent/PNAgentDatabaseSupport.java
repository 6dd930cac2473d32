package com.pelvaro.client.pnagent;

import android.database.Cursor;

import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;

/**
 * This class supports passing favorite data from the underlying databases
 * to objects representing the data.
 *
 */
public class PNAgentDatabaseSupport
{
    /**
     * Contains all of the required elements of a favorite to inform the user
     * that they have favorite to display.
     */
    public static class DataBaseFavorite
    {
        public String   m_fName;
        public String   m_inName;
    }


    /**
     * Populates the published applications marked as favorites
     * @param dbFavorites object to store database data
     * @param favorites array of names of published applications
     * @param appListComplete complete list of applications
     * @param profileId identifier for profile from which the data is read
     * @param database database containing the favorite data for the specified profile
     */
    public static void resolveFavoritesWithAppList(ArrayList<DataBaseFavorite> dbFavorites, ArrayList<PublishedEntity> favorites,ArrayList<PublishedEntity> appListComplete,int profileId, ProfileDatabase database)
    {
        // Favorites whose names match no entry in appListComplete are dropped. The matches are
        // appended in the order of dbFavorites, and a duplicate database row adds the same
        // application twice.
        for (DataBaseFavorite dbFav : dbFavorites)
        {
            PublishedEntity app = findDbFavOnAppList(dbFav,appListComplete);
            if (app != null)
            {
                // The cast is always valid here, because findDbFavOnAppList has already cast every
                // candidate to PublishedApplication.
                favorites.add(app);
                //in favorites list, therefore setting as a favorite
                ((PublishedApplication)app).setAsFavorite();
            }
       }
    }

    /**
     * Loops through a list of apps looking for candidates that match the criteria stored
     * in dbFav;
     * @param dbFav object containing fName and inName
     * @param appListComplete application list to be searched for match
     * @return the matching application, or null if none matches
     */
    private static PublishedEntity findDbFavOnAppList(DataBaseFavorite dbFav,ArrayList<PublishedEntity> appListComplete)
    {
        PublishedEntity favorite = null;
        // Every entry must be a PublishedApplication, or the cast throws ClassCastException. The
        // first entry matching both names wins, and null is returned if none matches.
        for (PublishedEntity app : appListComplete)
        {
            // Both names must be equal exactly, including case.
            if ((((PublishedApplication)app).getFName().equals(dbFav.m_fName))
                    && (((PublishedApplication)app).getInName().equals(dbFav.m_inName)))
            {
                favorite = app;
                break;
            }
        }
        return favorite;
    }

    /**
     * Reads the favorites for the specified profileId
     * @param favorites ArrayList to store the favorite data for a particular profile
     * @param profileId the profile id for which to read favorites
     * @param database database to hold favorites
     * @return the number of favorites found in the database
     */
    public static int readFavoritesFromDatabase(ArrayList<DataBaseFavorite> favorites, int profileId, ProfileDatabase database)
    {
        Cursor favoritesCursor = database.getAllFavoritesForProfile(profileId);
        int favoritesDbCount = favoritesCursor.getCount();
        // An empty result clears the caller's list. Otherwise rows are appended to whatever the
        // list already holds.
        if (favoritesDbCount == 0)
        {
            //No favorites in database
            favorites.clear();
        }
        else
        {
            int                 position = 0;
            int fNameColumnIndex = favoritesCursor.getColumnIndex("fName");
            int inNameColumnIndex = favoritesCursor.getColumnIndex("inName");
            while (position < favoritesDbCount)
            {
                // Each row is selected by its absolute position.
                favoritesCursor.moveToPosition(position);

                DataBaseFavorite fav = new DataBaseFavorite();
                fav.m_fName     = favoritesCursor.getString(fNameColumnIndex);
                fav.m_inName    = favoritesCursor.getString(inNameColumnIndex);
                favorites.add(fav);
                favoritesCursor.moveToNext();
                position++;
            }
        }
        // The cursor is closed on both paths. The returned count is the number of database rows,
        // not the size of the list.
        favoritesCursor.close();
        return favoritesDbCount;
    }
}
