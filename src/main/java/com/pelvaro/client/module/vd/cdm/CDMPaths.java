/*
 * Path helpers for the drive mappings. getCanonicalDirectory turns a configured mapping into a
 * directory path with a trailing separator, or null when it resolves to something that is not a
 * directory. stripDosDirectoryTraversal resolves "." and ".." in an "X:\" path and returns null
 * when ".." would climb above the drive root.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.Platform;

import java.io.File;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;

public final class CDMPaths
{

    private static final String ALL_SEPARATORS = "\\/";

    private CDMPaths()
    {
    }

    public static String getCanonicalDirectory(String path)
    {
        String result = null;
        if (path != null)
        {
            if (!path.endsWith(File.separator))
                path = (new StringBuilder(String.valueOf(path))).append(File.separator).toString();
            File cFile = new File(path);
            try
            {
                path = cFile.getCanonicalPath();
                // A path that resolves to something other than a directory yields null; for a bare
                // drive root of three characters a subpath is also canonicalised first, and that
                // result is discarded.
                if (!cFile.isDirectory())
                {
                    if (path.length() == 3 && path.endsWith(":\\"))
                    {
                        File pathPlusSubdir = new File((new StringBuilder(String.valueOf(path))).append("a\\").toString());
                        pathPlusSubdir.getCanonicalPath();
                    }
                    return result;
                }
            }
            catch (IOException e)
            {
                // If canonicalising throws, the absolute path is used instead and the directory
                // check is skipped.
                path = cFile.getAbsolutePath();
            }
            result = normalisePath(!path.endsWith(File.separator) ? (new StringBuilder(String.valueOf(path))).append(File.separator).toString() : path);
        }
        return result;
    }

    private static String normalisePath(String path)
    {
        if (path == null)
            path = null;
        else
        if (Platform.usesDosStyleDrivePaths() && path.length() >= 3 && path.charAt(1) == ':' && path.charAt(2) == '\\')
            path = (new StringBuilder(String.valueOf(path.substring(0, 1).toUpperCase()))).append(path.substring(1)).toString();
        return path;
    }

    static String stripDosDirectoryTraversal(String path)
    {
        // The path needs at least three characters, which callers check; a bare root such as "C:\"
        // comes back unchanged.
        if (path.length() != 3)
        {
            boolean hasTrailingSeparator;
            String newPath1;
            if (ALL_SEPARATORS.indexOf(path.charAt(path.length() - 1)) != -1)
                hasTrailingSeparator = true;
            else
                hasTrailingSeparator = false;
            String prefix = path.substring(0, 3);
            // Both '\' and '/' split components, and the path is rebuilt with '\' only.
            StringTokenizer st = new StringTokenizer(path.substring(3), ALL_SEPARATORS);
            Stack pathStack = new Stack();
            String newPath;
            try
            {
                while (st.hasMoreElements()) 
                {
                    String t = st.nextToken();
                    // E.g. "C:\a\.\b\..\c\" leaves a and c on the stack and gives "C:\a\c\", while
                    // "C:\a\..\..\b" pops an empty stack and gives null.
                    if (t.equals(".."))
                        pathStack.pop();
                    else
                    if (!t.equals("."))
                        pathStack.push(t);
                }
                newPath = null;
            }
            catch (EmptyStackException e)
            {
                path = null;
                return path;
            }
            while (!pathStack.empty()) 
                newPath = (new StringBuilder(String.valueOf((String)pathStack.pop()))).append(newPath != null ? (new StringBuilder("\\")).append(newPath).toString() : "").toString();
            newPath1 = (new StringBuilder(String.valueOf(prefix))).append(newPath == null ? "" : newPath).toString();
            // A trailing separator is kept only when a component remains, so "C:\a\..\" becomes
            // "C:\".
            path = (new StringBuilder(String.valueOf(newPath1))).append(hasTrailingSeparator && newPath != null ? "\\" : "").toString();
        }
        return path;
    }
}
