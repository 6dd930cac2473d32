/*
 * Keeps the mapping for up to 26 drive letters in parallel arrays indexed by letter, and turns
 * incoming "X:\..." paths into local paths under the mapped directory. setMappingInfo fills one
 * slot. decodePathName removes "." and ".." and joins the rest to the mapped directory. canRead
 * and canWrite check the stored permission, and while a prompt flag is set they ask the user once
 * through the display's yes/no dialog, storing the answer and clearing the flag. setDisplay has to
 * be called before any prompt can be shown.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.Localization;
import com.pelvaro.client.Platform;
import com.pelvaro.client.session.Display;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

class CDMContext
{

    static final int MAX_DRIVES = 26;
    /**
     * Each array has one slot per letter, with index 0 for 'A' and 25 for 'Z'.
     */
    private String paths[];
    private boolean readPrompt[];
    private boolean writePrompt[];
    private boolean writeAllowed[];
    private boolean readAllowed[];
    private boolean removable[];
    private Display display;

    CDMContext()
    {
        paths = new String[26];
        readPrompt = new boolean[26];
        writePrompt = new boolean[26];
        writeAllowed = new boolean[26];
        readAllowed = new boolean[26];
        removable = new boolean[26];
    }

    void setDisplay(Display d)
    {
        display = d;
    }

    private int getIndex(char driveChar)
    {
        // E.g. 'C' - 65 gives 2; a lowercase letter falls outside 0..25 and throws, which is why
        // getDriveFromPath uppercases first.
        int pathIndex = driveChar - 65;
        if (pathIndex < 0 || pathIndex >= 26)
            throw new IllegalArgumentException((new StringBuilder("Invalid drive char: '")).append(driveChar).append("'.  Error in hyperspace ether?").toString());
        else
            return pathIndex;
    }

    void setMappingInfo(char driveChar, String pathMap, boolean readPrompt, boolean writePrompt, boolean writeAllowed, boolean removable)
    {
        int index = getIndex(driveChar);
        // When the mapped directory can't be resolved getCanonicalDirectory yields null, and every
        // flag is cleared so the letter refuses all access.
        paths[index] = CDMPaths.getCanonicalDirectory(pathMap);
        if (paths[index] != null)
        {
            this.readPrompt[index] = readPrompt;
            this.writePrompt[index] = writePrompt;
            readAllowed[index] = true;
            this.writeAllowed[index] = writeAllowed;
            this.removable[index] = removable;
        } else
        {
            this.readPrompt[index] = false;
            this.writePrompt[index] = false;
            readAllowed[index] = false;
            this.writeAllowed[index] = false;
            this.removable[index] = false;
        }
    }

    String decodePathName(String path, boolean shouldExist)
    {
        String result;
        // Only paths of at least three characters that start "X:\" are decoded; anything else
        // yields null.
        if (path.length() <= 2 || path.charAt(1) != ':' || path.charAt(2) != '\\')
            result = null;
        else
        {
            // A path whose ".." climbs above the drive root comes back null here and is rejected.
            String stripped = CDMPaths.stripDosDirectoryTraversal(path);
            if (stripped == null)
                result = null;
            else
            {
                String prefix = getPath(getDriveFromPath(stripped));
                // E.g. with C mapped to "/home/u/", "C:\docs\a.txt" becomes "/home/u/docs/a.txt".
                result = (new StringBuilder(String.valueOf(prefix))).append(stripped.substring(3).replace('\\', File.separatorChar)).toString();
                // When the file should exist and the platform asks for it, both paths are
                // canonicalised and the result must still start with the mapped directory; a link
                // leading outside it, or an IOException, yields null.
                if (shouldExist && Platform.needsFilenamePrefixChecks())
                    try
                    {
                        result = (new File(result)).getCanonicalPath();
                        prefix = (new File(prefix)).getCanonicalPath();
                        if (!result.startsWith(prefix))
                            result = null;
                    }
                    catch (IOException e)
                    {
                        result = null;
                    }
            }
        }
        return result;
    }

    private char getDriveFromPath(String path)
    {
        return Character.toUpperCase(path.charAt(0));
    }

    String getPath(char driveChar)
    {
        int pathIndex = getIndex(driveChar);
        return paths[pathIndex];
    }

    boolean isRemovable(char driveChar)
    {
        int pathIndex = getIndex(driveChar);
        return removable[pathIndex];
    }

    boolean isRemovable(String path)
    {
        char drive = getDriveFromPath(path);
        return isRemovable(drive);
    }

    private boolean canAccess(char driveChar, boolean write)
    {
        int pathIndex = getIndex(driveChar);
        // setMappingInfo sets read permission for every mapped letter, so a read is refused only
        // for an unmapped letter or after a refused prompt.
        return write ? writeAllowed[pathIndex] : readAllowed[pathIndex];
    }

    private void promptDone(char drive, boolean write, boolean allowed)
    {
        int pathIndex = getIndex(drive);
        if (write)
        {
            writePrompt[pathIndex] = false;
            writeAllowed[pathIndex] = allowed;
        } else
        {
            readPrompt[pathIndex] = false;
            readAllowed[pathIndex] = allowed;
        }
    }

    boolean canAccess(String path, boolean write)
    {
        boolean allowed;
        // A path without a colon at index 1 is refused without looking up any drive.
        if (path.length() <= 2 || path.charAt(1) != ':') {
            allowed = false;
        } else {
            char drive = getDriveFromPath(path);
            if (!canAccess(drive, write)) {
                allowed = false;
            } else {
                allowed = true;
                // The prompt appears only while the flag is set, and promptDone stores the answer
                // as the permission, so a "no" refuses every later access of that kind on the
                // drive without asking again.
                if (mustPrompt(drive, write)) {
                    allowed = doPrompt(drive, write);
                    promptDone(drive, write, allowed);
                }
            }
        }
        return allowed;
    }

    boolean canWrite(String path)
    {
        return canAccess(path, true);
    }

    boolean canRead(String path)
    {
        return canAccess(path, false);
    }

    private boolean mustPrompt(char drive, boolean write)
    {
        int pathIndex = getIndex(drive);
        return write ? writePrompt[pathIndex] : readPrompt[pathIndex];
    }

    private boolean doPrompt(char drive, boolean write)
    {
        // allowed starts false, so an interrupted dialog counts as a refusal.
        boolean allowed = false;
        String titleAccess;
        String messageAccess;
        if (write)
        {
            titleAccess = Localization.Messages.getString("CDM_TITLE_WRITE");
            messageAccess = Localization.Messages.getString("CDM_MESSAGE_WRITE");
        } else
        {
            titleAccess = Localization.Messages.getString("CDM_TITLE_READ");
            messageAccess = Localization.Messages.getString("CDM_MESSAGE_READ");
        }
        Object titleArgs[] = {
            titleAccess
        };
        Object messageArgs[] = {
            messageAccess
        };
        // The localized read or write wording is inserted into the shared title and message
        // templates.
        String title = MessageFormat.format(Localization.Messages.getString("CDM_ACCESS_TITLE"), ((Object []) (titleArgs)));
        String msg = MessageFormat.format(Localization.Messages.getString("CDM_ACCESS_MESSAGE"), ((Object []) (messageArgs)));
        try
        {
            allowed = display.dialogs.showYesNoDialog(title, msg);
        }
        catch (InterruptedException e) { }
        return allowed;
    }
}
