/*
 * Matches directory entries against the name of a given file. A name without '?' or '*' must match
 * the whole entry, ignoring case. Otherwise only the text before the first wildcard is kept, and
 * entries match by a case-sensitive prefix. On platforms with decomposed Unicode file names both
 * sides are recomposed first so that they compare alike.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.Platform;
import com.pelvaro.client.util.UnicodeRecomposer;

import java.io.File;
import java.io.FilenameFilter;

public class CDMFileFilter implements FilenameFilter
{
    String prefix;
    String name;
    String filterspec;

    private CDMFileFilter(String filterspec)
    {
        if (Platform.hasDecomposedUnicodeFileName())
            filterspec = UnicodeRecomposer.recompose(filterspec);
        if (filterspec.indexOf('?') < 0 && filterspec.indexOf('*') < 0)
        {
            name = filterspec;
        } else
        {
            // '?' is looked for first, so "ab*c?d" keeps "ab*c"; only when there is no '?' does
            // '*' decide, e.g. "ab*.txt" keeps "ab".
            int index = filterspec.indexOf('?');
            if (index < 0)
                index = filterspec.indexOf('*');
            prefix = filterspec.substring(0, index);
        }
    }

    CDMFileFilter(File file)
    {
        this(file.getName());
    }

    public boolean accept(File dir, String s)
    {
        boolean result;
        if (name != null) {
            if (Platform.hasDecomposedUnicodeFileName()) {
                String correctedName = UnicodeRecomposer.recompose(s);
                result = name.equalsIgnoreCase(correctedName);
            } else {
                result = name.equalsIgnoreCase(s);
            }
        } else {
            String candidate = Platform.hasDecomposedUnicodeFileName() ? UnicodeRecomposer.recompose(s) : s;
            // For "*.txt" the prefix is empty and every entry is accepted; text after the wildcard
            // is not checked.
            result = prefix != null ? candidate.startsWith(prefix) : true;
        }
        return result;
    }

    /**
     * True exactly when the spec held a wildcard, since only that branch sets prefix.
     */
    boolean isDirSearch()
    {
        return prefix != null;
    }
}
