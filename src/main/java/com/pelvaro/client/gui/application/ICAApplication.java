/*
 * Merges settings from three layers into one read/write profile: key/value command-line arguments,
 * an .ica file named on the command line, and an ini-file profile. The constructor runs
 * handleArguments twice, first filling the command-line layer and then the ini layer, and reads
 * the ini file last; file arguments are parsed by IniParser with this object as listener, and
 * other bare arguments choose the application server whose "user" section lookups consult. Reads
 * try command line, then .ica file, then ini file, while writes and flush go to the ini layer
 * only. The layer profiles, current parser and listener are static, so each new instance replaces
 * those of the previous one.
 */
package com.pelvaro.client.gui.application;

import com.pelvaro.client.Localization;
import com.pelvaro.client.Util;
import com.pelvaro.client.icaprofile.FileBasedICAProfile;
import com.pelvaro.client.icaprofile.IniFileException;
import com.pelvaro.client.icaprofile.IniParser;
import com.pelvaro.client.icaprofile.IniParserListener;
import com.pelvaro.client.icaprofile.LightweightICAProfile;
import com.pelvaro.client.icaprofile.ReadWriteICAProfile;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.util.Encrypt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * Manages a set of property/value pairs taken from various sources.
 * <br>
 * First the profile is initialized with values from the command line.
 * <li> If the command line includes a .ica file argument, the profile
 * will contain settings from the .ica file.
 * <li> If the command-line includes an application server name, that
 * will be the default server.
 * <li> The profile also contains settings from the .ini file.
 */
public final class ICAApplication implements IniParserListener,
    ReadWriteICAProfile {

    /**
     * Arguments starting with this character are settings split at the first EQUATE_CHAR, as in
     * -key:value.
     */
    private static final char PARAM_STARTCHAR = '-';
    private static final char EQUATE_CHAR = ':';

    private static LightweightICAProfile gCmdLineProfile;
    private static LightweightICAProfile gIcaFileProfile;
    private static FileBasedICAProfile gIniFileProfile;
    /**
     * Non-null only while an .ica file is being parsed, so foundProperty can recognise its
     * callbacks by identity.
     */
    private static IniParser gIcaFileParser;
    private static IniParserListener gParserListener;
    private String gAppServerEntry;
    /**
     * Used to build section names for lookups; null until an argument or an ApplicationServers key
     * sets a server entry.
     */
    private String gAppServerEntryLC; /* cached lowercase value */
    private boolean shownError;

    /**
     * Constructs a new ICAProfile and initializes values using
     * the given command-line arguments.
     */
    private ICAApplication(String[] commandLine) throws IniFileException {
        this.shownError = false;
        gCmdLineProfile = new LightweightICAProfile();
        gIcaFileProfile = new LightweightICAProfile();
        gIniFileProfile = new FileBasedICAProfile();
        gParserListener = this;
        // set the command line arguments
        handleArguments(commandLine, gCmdLineProfile);
        // load the ini file
        handleArguments(commandLine, gIniFileProfile);
        // Read only after both argument passes, which may already have put key/value entries into
        // the ini layer.
        gIniFileProfile.read();
    }

    /**
     * Method to create an ICAApplication
     *
     * @param commandLine
     *            Argument list
     * @return ICAApplication object
     * @throws IniFileException
     */
    public static ICAApplication createNewProfile(String[] commandLine) throws IniFileException {
        ICAApplication newApplication = new ICAApplication(commandLine);
        return newApplication;
    }

    /**
     * Loads the given ica file into the ica properties.
     */
    private static void handleIcaFileArgument(String fname) {
        FileInputStream fis = null;
        // A missing file or read error ends the load quietly, leaving the .ica layer with whatever
        // was parsed so far.
        try {
            fis = new FileInputStream(fname);
            BufferedInputStream bis = new BufferedInputStream(fis);
            // The mark lets getEncoding read ahead and reset() rewind to the start so the parser
            // sees the whole stream; reset() may fail if the probe reads past 2047 bytes.
            bis.mark(2047);
            String enc = IniParser.getEncoding(bis);
            bis.reset();
            gIcaFileParser = new IniParser(bis, enc, false);
            gIcaFileParser.parseStream(gParserListener);
            // Cleared so later parser callbacks are not taken as .ica properties.
            gIcaFileParser = null;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * A bare argument that is not an existing file names the application server; the last one
     * given wins.
     */
    private void handleAppsrvEntryArgument(String e) {
        gAppServerEntry = e;
        gAppServerEntryLC = e.toLowerCase();
    }

    /**
     * IniParserListener interface.
     *
     * @see IniParserListener
     */
    public void foundSection(IniParser parser, String section) {
    }

    /**
     * IniParserListener interface.
     *
     * @see IniParserListener
     */
    public void foundProperty(IniParser parser, String section, String key, String value) {

        LightweightICAProfile profile = null;
        String meta = null;
        // Only properties from the .ica parser are kept, all under meta "user" in the .ica layer;
        // callbacks from any other parser are dropped.
        if (parser == gIcaFileParser) {
            profile = gIcaFileProfile;
            meta = "user";
            // Each key in ApplicationServers becomes the server entry, so the last listed wins: a
            // key "Desktop" makes lookups use "desktop".
            if ("ApplicationServers".equalsIgnoreCase(section)) {
                gAppServerEntry = key;
                gAppServerEntryLC = key.toLowerCase();
            } else if ("password".equalsIgnoreCase(key)) {
                // Password values from other sections are stored decrypted.
                value = Encrypt.decryptString(value);
            }
        }

        if (profile != null && meta != null) {
            profile.putProperty(meta, section, key, value, false);
        }
    }

    /**
     * IniParserListener interface.
     *
     * @see IniParserListener
     */
    public boolean foundError(IniParser parser, String section, String s) {

        // Only the first error of an instance builds a message; every error returns false to the
        // parser.
        if (!shownError) {
            shownError = true;
            String msg;
            if (section == null) {
                msg = Localization.Messages.getString("ICAFILE_NO_SECTION");
            } else {
                msg = Localization.Messages.getString("ICAFILE_SYNTAX_ERROR");
            }
            String title = Localization.Messages.getString("WARNING");
            msg = MessageFormat.format(msg, new Object[] { s, section == null ? "" : section });

        }
        return false;
    }


    /**
     * Loads the arguments into the given profile.
     */
    private void handleArguments(String[] args, LightweightICAProfile profile) {
        // Only -key:value arguments reach the given profile; file and server-name arguments update
        // the .ica layer and the server entry on both passes.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].trim();
            if (arg.length() == 0) {
                continue;
            }
            if (arg.charAt(0) == PARAM_STARTCHAR) {
                handleKeyValueArgument(arg, profile);
            } else if (new File(arg).exists()) {
                handleIcaFileArgument(arg);
            } else {
                handleAppsrvEntryArgument(arg);
            }
        }
    }

    /**
     * Handles a key/value argument and adds the value to the profile.
     */
    public void handleKeyValueArgument(String key_value, LightweightICAProfile profile) {

        if (key_value == null) {
            return;
        }
        // Null, or a string holding only the marker, is ignored.
        String s = key_value.trim();
        if (s.length() < 2) {
            return;
        }
        s = s.substring(1).trim(); // skip param-markers
        String key;
        String val;

        int eqpos = s.indexOf(EQUATE_CHAR); // find the first :
        if (eqpos == 0) {
            return; // start with : -> invalid param
        }
        // Examples: "-TWIMode:On" gives key "twimode" and value "On"; "-Flag" gives key "Flag"
        // unchanged and value ""; "-Key:" gives value ""; "-:x" was rejected above.
        if (eqpos == -1) {
            key = s;
            val = "";
        } else {
            key = s.substring(0, eqpos).trim();
            key = key.toLowerCase();
            if (eqpos != s.length() - 1) {
                val = s.substring(eqpos + 1).trim();
            } else {
                val = "";
            }
        }
        profile.putProperty(key, val);
    }

    /** {@inheritDoc} */
    public void flush() {
        // Writes and removals all go to the ini layer; the command-line and .ica layers can only
        // be read through this class.
        gIniFileProfile.flush();
    }

    /** {@inheritDoc} */
    public void putProperty(String key, String value) {
        gIniFileProfile.putProperty(key, value);
    }

    /** {@inheritDoc} */
    public void putProperty(String meta, String section, String key, String value, boolean writeNow) {
        gIniFileProfile.putProperty(meta, section, key, value, writeNow);
    }

    /** {@inheritDoc} */
    public void removeProperty(String key) {
        gIniFileProfile.removeProperty(key);
    }

    /** {@inheritDoc} */
    public void removeProperty(String meta, String section, String key, boolean writeNow) {
        gIniFileProfile.removeProperty(meta, section, key, writeNow);
    }


    /** {@inheritDoc} */
    public String[] getKeys(String meta, String section) {
        // Union of the section's keys in layer order, dropping case-sensitive duplicates: command
        // line {a}, .ica {a, b} and no ini keys give {a, b}. Null when no layer has any key.
        String[] result = null;
        String[] cmdline = gCmdLineProfile.getKeys(meta, section);
        String[] icafile = gIcaFileProfile.getKeys(meta, section);
        String[] inifile = gIniFileProfile.getKeys(meta, section);

        if (cmdline != null || icafile != null || inifile != null) {
            Vector v = new Vector();
            if (cmdline != null) {
                for (int i = 0; i < cmdline.length; i++) {
                    String s = cmdline[i];
                    if (!v.contains(s)) {
                        v.addElement(s);
                    }
                }
            }
            if (icafile != null) {
                for (int i = 0; i < icafile.length; i++) {
                    String s = icafile[i];
                    if (!v.contains(s)) {
                        v.addElement(s);
                    }
                }
            }
            if (inifile != null) {
                for (int i = 0; i < inifile.length; i++) {
                    String s = inifile[i];
                    if (!v.contains(s)) {
                        v.addElement(s);
                    }
                }
            }

            if (v.size() == 0) {
                return result;
            }
            result = new String[v.size()];
            v.copyInto(result);
        }
        return result;
    }

    /** {@inheritDoc} */
    public boolean isKey(String key) {
        // Plain keys are checked only in the command-line layer; the .ica and ini layers are
        // searched only in the current server's user section, so without a server entry only the
        // command line counts.
        boolean iskey = gCmdLineProfile.isKey(key);
        if (!iskey && gAppServerEntryLC != null) {
            if (gIcaFileProfile.isKey("user", gAppServerEntryLC, key)
                || gIniFileProfile.isKey("user", gAppServerEntryLC, key)) {
                iskey = true;
            }
        }
        return iskey;
    }

    /** {@inheritDoc} */
    public boolean isKey(String meta, String section, String key) {
        return gCmdLineProfile.isKey(meta, section, key)
            || gIcaFileProfile.isKey(meta, section, key)
            || gIniFileProfile.isKey(meta, section, key);
    }

    /** {@inheritDoc} */
    public String getStringProperty(String key,
            String defaultValue) {
        // Within one layer a dotted "user.<server>.<key>" value wins over the "Common Default
        // Information" section, which wins over the plain key. A common or plain value from one
        // layer can still be replaced by the next layer's server lookup before the reference check
        // breaks, but no later layer is reached: command line -x:1 with an .ica server value 3
        // gives "3", while with only an ini server value 2 it gives "1".
        String result = defaultValue;
        String temp;
        ReadableICAProfile[] profileArray = new ReadableICAProfile[] {
            gCmdLineProfile, gIcaFileProfile, gIniFileProfile };


        for (int i = 0; i < profileArray.length; i++) {
            if (profileArray[i] == null) {
               continue;
            }
            if (gAppServerEntryLC != null) {
                temp = profileArray[i].getStringProperty("user" + "." + gAppServerEntryLC + "." + key, null);
                if (temp != null) {
                    result = temp;
                }
            }
            if(result != defaultValue) {
                break;
            }
            temp = profileArray[i].getStringProperty("user", "Common Default Information", key, null);
            if (temp != null)
                result = temp;
            else {
            temp = profileArray[i].getStringProperty(key,null);
            if (temp != null)
                result = temp;
            }
        }
        return result;
      }

    /** {@inheritDoc} */
    public String getStringProperty(String meta, String section, String key, String defaultValue) {
        // First non-null value in layer order; defaultValue is passed only to the ini layer, so it
        // applies when none of the three has the key.
        String result;
        String temp = gCmdLineProfile.getStringProperty(meta, section, key, null);
        if (temp != null) {
            result = temp;
        } else {

            temp = gIcaFileProfile.getStringProperty(meta, section, key, null);
            if (temp != null) {
                result = temp;
            } else {
                result = gIniFileProfile.getStringProperty(meta, section, key, defaultValue);
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    public long getLongProperty(String key, int base, long defaultValue) {
        // defaultValue is returned when no layer has the key; otherwise the found text and
        // defaultValue are handed to Util.parseLong.
        long result = defaultValue;
        String temp = getStringProperty(key, null);
        if (temp != null){
            result = Util.parseLong(temp, base, defaultValue);
        }
        return result;
    }

    /** {@inheritDoc} */
    public long getLongProperty(String meta, String section, String key, int base, long defaultValue) {
        long result = defaultValue;
        String temp = getStringProperty(meta, section, key, null);
        if (temp != null){
            result = Util.parseLong(temp, base, defaultValue);
        }
        return result;
    }

    /** {@inheritDoc} */
    public int getIntProperty(String key, int base, int defaultValue) {
        // The long result is narrowed with a plain cast.
        int result = (int) getLongProperty(key, base, defaultValue);
        return result;
    }

    /** {@inheritDoc} */
    public int getIntProperty(String meta, String section, String key, int base, int defaultValue) {
        int result = (int) getLongProperty(meta, section, key, base, defaultValue);
        return result;
    }

    /** {@inheritDoc} */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        boolean result = defaultValue;
        String temp = getStringProperty(key, null);
        if (temp != null){
            result = Util.parseBoolean(temp, defaultValue);
        }
        return result;
    }

    /** {@inheritDoc} */
    public boolean getBooleanProperty(String meta, String section, String key, boolean defaultValue) {
        boolean result = defaultValue;
        String temp = getStringProperty(meta, section, key, null);
        if (temp != null){
            result = Util.parseBoolean(temp, defaultValue);
        }
        return result;
    }

    /** {@inheritDoc} */
    public Boolean getTristateProperty(String key) {
        // Null when no layer has the key, otherwise whatever Util.parseTristate yields.
        Boolean result = null;
        String temp = getStringProperty(key, null);
        if (temp != null){
            result = Util.parseTristate(temp);
        }
        return result;
    }

    /** {@inheritDoc} */
    public Boolean getTristateProperty(String meta, String section,  String key) {
        Boolean result = null;
        String temp = getStringProperty(meta, section, key, null);
        if (temp != null){
            result = Util.parseTristate(temp);
        }
        return result;
    }
}
