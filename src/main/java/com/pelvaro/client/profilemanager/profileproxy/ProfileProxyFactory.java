/*
 * Builds a ProfileProxy from one of three sources: a database cursor, a URI string or an already
 * parsed launch URI.
 */
package com.pelvaro.client.profilemanager.profileproxy;

import android.database.Cursor;
import android.util.Log;

import com.pelvaro.client.UriParsers.LaunchAppUriParser;

import java.net.URISyntaxException;

public class ProfileProxyFactory
{
    /**
     * Passes on the InvalidProfileException thrown when the cursor has no rows.
     */
    public static ProfileProxy createProfileProxy(Cursor cursor) throws InvalidProfileException
    {
        DatabaseBackedProfileProxy proxy = new DatabaseBackedProfileProxy(cursor);
        return proxy;
    }

    public static ProfileProxy createProfileProxy(String uri)
    {
        // Returns null instead of throwing when the URI cannot be parsed, so callers must check
        // the result.
        UriBasedProfileProxy proxy = null;
        try
        {
            proxy = new UriBasedProfileProxy(uri);
        }
        catch( URISyntaxException e )
        {
            Log.v("createProfileProxy", "Caught URISyntaxException in createProfileProxy from URI");
            e.printStackTrace();
        }
        return proxy;
    }

    public static ProfileProxy createProfileProxy(LaunchAppUriParser parser)
    {
        UriBasedProfileProxy proxy = new UriBasedProfileProxy(parser);
        return proxy;
    }

}
