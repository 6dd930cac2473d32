/*
 * Filters a list of published entities down to the applications whose lower-cased name contains
 * the search term, and records where each match sits so the name can be highlighted.
 */
package com.pelvaro.client.pnagent;

import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;

import java.util.ArrayList;

public class AppFinder {

    public static void findMatchingApplications(String searchTerm,
            ArrayList<PublishedEntity> searchList,
            ArrayList<PublishedEntity> matchingApps) {

        int foundIndex;
        int length = searchTerm.length();
        searchTerm = searchTerm.toLowerCase();

        // The output list is emptied first, so it ends up holding only this search's matches and
        // stays empty when nothing matches.
        matchingApps.clear();
        for (PublishedEntity pe: searchList) {
            if (pe instanceof PublishedApplication) {
                PublishedApplication pa = (PublishedApplication) pe;
                
                foundIndex = pa.getLowerCaseName().indexOf(searchTerm);
                if (foundIndex != -1) {
                    // The end of the range is the start plus the term's length. For the term
                    // "Mail" found at index 3, the range is 3 to 7.
                    pa.setHighlightRange(foundIndex, foundIndex + length);
                    matchingApps.add(pa);
                }
            }
        }
    }
}
