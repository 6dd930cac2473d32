/*
 * Maps host file names to 8.3 DOS short names and back. getDosName reuses a recorded short name or
 * generates a new unique one, and records the pair in two tables that ignore case. decodePathName
 * first swaps each recorded short component of an incoming path for its long name, then hands the
 * path to the context to decode. Lengths are counted in bytes of the given encoding, with the
 * platform default used when that encoding is unsupported. getDateTime packs a file's modification
 * time into DOS date and time fields.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.util.CaseFoldString;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class FileManipulator
{

    private static final int MAX_NAME_LENGTH = 8;
    private static final int MAX_EXT_LENGTH = 3;
    private CDMContext cdmContext;
    /**
     * Both tables use CaseFoldString keys so lookups ignore case, and generateShortName fills them
     * together so each maps the other's value back.
     */
    private Hashtable shortFromLong;
    private Hashtable longFromShort;

    FileManipulator(CDMContext context)
    {
        cdmContext = context;
        shortFromLong = new Hashtable();
        longFromShort = new Hashtable();
    }

    String decodePathName(String name, boolean shouldExist)
    {
        return cdmContext.decodePathName(shortToLong(name), shouldExist);
    }

    private String shortToLong(String name)
    {
        StringBuffer longForm = new StringBuffer(name.length());
        // Delimiters come back as tokens so each component can be replaced in place; a component
        // with no recorded long name is kept as it is.
        for (StringTokenizer st = new StringTokenizer(name, "\\", true); st.hasMoreTokens();)
        {
            String pathComponent = st.nextToken();
            if (File.separator.equals(pathComponent))
                longForm.append(pathComponent);
            else
            {
                CaseFoldString pathLookup = new CaseFoldString(pathComponent);
                String longPathComponent = (String)longFromShort.get(pathLookup);
                if (longPathComponent != null)
                    longForm.append(longPathComponent);
                else
                    longForm.append(pathComponent);
            }
        }

        return longForm.toString();
    }

    File getFileFromName(String name)
    {
        return new File(name);
    }

    File getFileInDir(File base, String name)
    {
        File file = new File(base, name);
        return file;
    }

    boolean isDosName(String name, String encoding)
    {
        boolean valid = false;
        byte bytes[];
        try
        {
            bytes = name.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = name.getBytes();
        }
        int length = bytes.length;
        // With a dot, the name part may have up to 8 bytes and the part after the first dot up to
        // 3, e.g. "README.TXT" passes but "report.html" fails; without a dot the whole name may
        // have up to 8 bytes.
        if (length <= 13)
        {
            int dotIndex = name.indexOf(".");
            if (dotIndex < 0)
            {
                if (length > 8) {
                    return valid;
                }
            } else {
                String namePortion = name.substring(0, dotIndex);
                int namePortionLength;
                try {
                    namePortionLength = namePortion.getBytes(encoding).length;
                } catch (UnsupportedEncodingException e) {
                    namePortionLength = namePortion.getBytes().length;
                }
                if (namePortionLength > 8) {
                    return valid;
                }
                String extPortion = name.substring(dotIndex + 1);
                int extPortionLength;
                try {
                    extPortionLength = extPortion.getBytes(encoding).length;
                } catch (UnsupportedEncodingException e) {
                    extPortionLength = extPortion.getBytes().length;
                }
                if (extPortionLength > 3) {
                    return valid;
                }
            }
            valid = true;
        }
        return valid;
    }

    String getDosName(String name, String encoding)
    {
        String shortName = null;
        String longName = null;
        CaseFoldString nameLookup = new CaseFoldString(name);
        shortName = (String)shortFromLong.get(nameLookup);
        if (shortName != null)
        {
            CaseFoldString longNameLookup = new CaseFoldString(shortName);
            longName = (String)longFromShort.get(longNameLookup);
        }
        // The stored short name is reused only while the reverse table still maps it back to this
        // name, ignoring case; otherwise a new one is generated.
        if (shortName != null && longName != null && longName.equalsIgnoreCase(name))
        {
            shortName = wirePadded(shortName, encoding);
        } else
        {
            shortName = generateShortName(name, encoding);
        }
        return shortName;
    }

    private String removeChars(String s, String exclude)
    {
        int sLength = s.length();
        char chars[] = s.toCharArray();
        StringBuffer result = new StringBuffer(sLength);
        for (int index = 0; index < sLength; index++)
        {
            char c = chars[index];
            if (exclude.indexOf(c) < 0)
                result.append(c);
        }

        return result.toString();
    }

    private String shrinkString(String s, int maxBytes, String encoding)
    {
        byte bytes[];
        try
        {
            bytes = s.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = s.getBytes();
        }
        while (bytes.length > maxBytes)
        {
            s = s.substring(0, s.length() - 1);
            try
            {
                bytes = s.getBytes(encoding);
            }
            catch (UnsupportedEncodingException e)
            {
                bytes = s.getBytes();
            }
        }

        return s;
    }

    private synchronized String generateShortName(String name, String encoding)
    {
        // Spaces become underscores and one leading dot is dropped, e.g. ".my file.txt" becomes
        // "my_file.txt".
        String longName = name.replace(' ', '_');
        if (longName.charAt(0) == '.')
            longName = longName.substring(1);
        int lastDotIndex = longName.lastIndexOf('.');
        String extension;
        if (lastDotIndex >= 0)
        {
            // The extension keeps its dot, which is why it is later shrunk to 4 bytes rather than
            // 3.
            extension = longName.substring(lastDotIndex);
            longName = longName.substring(0, lastDotIndex);
        } else
        {
            extension = "";
        }
        // Dots are removed from the name part too, so "a.b.c" gives the name "ab" and the
        // extension ".c".
        String shortName = removeChars(longName, ".\"/\\[]:;|=,*?");
        extension = removeChars(extension, "\"/\\[]:;|=,*?");
        shortName = shrinkString(shortName, 8, encoding);
        extension = shrinkString(extension, 4, encoding);
        StringBuffer shortStartBuffer = new StringBuffer(8);
        shortStartBuffer.append(shortName);
        CaseFoldString lookup = new CaseFoldString((new StringBuilder(String.valueOf(shortStartBuffer.toString()))).append(extension).toString());
        // On a clash, suffixes 0, 1, ... 9, a ... z, 10 are tried in turn, and the name is shrunk
        // so the name and suffix fit 8 bytes; e.g. if "document.txt" is taken, the result is
        // "documen0.txt".
        for (int endNum = -1; longFromShort.containsKey(lookup); lookup = new CaseFoldString((new StringBuilder(String.valueOf(shortStartBuffer.toString()))).append(extension).toString()))
        {
            endNum++;
            String suffix = numberString(endNum);
            try
            {
                addNumberToEnd(shortStartBuffer, shrinkString(shortName, Math.max(0, 8 - suffix.length()), encoding), suffix);
            }
            catch (IllegalArgumentException iae)
            {
                // A suffix longer than 8 characters makes addNumberToEnd throw; the loop then
                // stops with an empty lookup.
                iae.printStackTrace();
                lookup = new CaseFoldString("");
                break;
            }
        }

        if (!lookup.equals(""))
        {
            // Both directions are recorded so later getDosName and shortToLong calls find the
            // pair.
            shortFromLong.put(new CaseFoldString(name), lookup.toString());
            longFromShort.put(lookup, name);
        }
        // The caller gets the NUL-padded form, while the tables hold the unpadded one.
        return wirePadded(shortStartBuffer.toString(), extension, encoding);
    }

    private String wirePadded(String filename, String encoding)
    {
        // Text from the first NUL onward is cut off, but only when that NUL is not at index 0.
        int nullIndex = filename.indexOf('\0');
        if (nullIndex > 0)
            filename = filename.substring(0, nullIndex);
        int byteLength;
        try
        {
            byteLength = filename.getBytes(encoding).length;
        }
        catch (UnsupportedEncodingException e)
        {
            byteLength = filename.getBytes().length;
        }
        StringBuffer sb = new StringBuffer(12);
        sb.append(filename);
        // NULs are added until the byte length reaches 12, e.g. "A.TXT" with 5 bytes gets 7; a
        // name of 12 bytes or more gets none.
        for (int charsToAdd = 12 - byteLength; charsToAdd > 0; charsToAdd--)
            sb.append('\0');

        return sb.toString();
    }

    private String wirePadded(String name, String ext, String encoding)
    {
        int nullIndex = name.indexOf('\0');
        String s = nullIndex > 0 ? name.substring(0, nullIndex) : name;
        return wirePadded((new StringBuilder(String.valueOf(s))).append(ext).toString(), encoding);
    }

    private String numberString(int number)
    {
        // Base 36 keeps suffixes short: 35 is "z" and 36 is "10".
        return Integer.toString(number, 36);
    }

    private void addNumberToEnd(StringBuffer sb, String name, String number)
    {
        sb.setLength(0);
        int numLen = number.length();
        int nameLen = name.length();
        // Here lengths are in characters: when name and number exceed 8, the name is cut so the
        // total is 8, e.g. "abcdefgh" with "1z" gives "abcdef1z".
        if (numLen + nameLen > 8)
            if (numLen > 8)
                throw new IllegalArgumentException();
            else
                sb.append(name.substring(0, 8 - numLen));
        else
            sb.append(name);
        sb.append(number);
    }

    long getDateTime(File f)
    {
        long modifiedDateTime = f.lastModified();
        GregorianCalendar cal = new GregorianCalendar();
        Date fileDate = new Date(modifiedDateTime);
        cal.setTime(fileDate);
        // The Calendar fields read are hour of day, minute, second, year, month and day of month,
        // in that order.
        int hour = cal.get(11);
        int minute = cal.get(12);
        int sec = cal.get(13);
        int year = cal.get(1);
        int month = cal.get(2);
        int day = cal.get(5);
        // Calendar months run from 0 to 11, so one is added to get 1 to 12.
        month++;
        year -= 1980;
        // The year is clamped to 0..119 so that it fits the 7-bit year field.
        if (year < 0)
            year = 0;
        if (year > 119)
            year = 119;
        // The hour goes in bits 11-15, the minute in bits 5-10 and the seconds, halved, in bits
        // 0-4; e.g. 13:45:30 gives 26624 + 1440 + 15 = 28079.
        int dosTime = (hour << 11) + (minute << 5) + sec / 2;
        int dosDate = (year << 9) + (month << 5) + day;
        // The date goes in the upper 16 bits and the time in the lower 16.
        return ((long)dosDate << 16) + (long)dosTime;
    }
}
