/*
 * Static helpers that read session settings from an ICA profile and turn them into ready values:
 * the client name, lists stored as numbered or comma-separated keys, a joined command line, the
 * session window size and full-screen flag, the window title, hotkey pairs and whether an
 * extension archive may be used. Each method takes the profile as an argument and keeps no state
 * beyond constant tables, so calls may come in any order. Several lookups read one key from the
 * global, system and root sections and pass each result as the default of the next read, so the
 * later section wins.
 */
package com.pelvaro.client.icaprofile;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.graphics.CtxRectangle;

import java.util.StringTokenizer;

public final class ProfileSupport
{
	/**
	 * Positions of the key name and the modifier name in the two-element array returned by
	 * getHotkey.
	 */
	public static final int									HOTKEY_CHAR								= 0;
	public static final int									HOTKEY_SHIFT							= 1;

	/**
	 * Names accepted as a hotkey key; every default in DEFAULT_HOTKEY_CHARS is taken from this
	 * list, and every default shift from HOTKEY_SHIFTS.
	 */
	public static final String[] HOTKEYS = {
										"(none)",
										"tab",
										"star",
										"plus",
										"minus",
										"esc",
										"F12",
										"F11",
										"F10",
										"F9",
										"F8",
										"F7",
										"F6",
										"F5",
										"F4",
										"F3",
										"F2",
										"F1",
									};
	
	public static final String[] HOTKEY_SHIFTS = {
										"Alt",
										"Ctrl",
										"Shift",
										"(none)"
									};

	/**
	 * Indexed by hotkey number minus one, so entry 0 belongs to hotkey 1 and gives it no default.
	 * Both default tables have 11 entries, which limits getHotkey to hotkeys 1 through 11.
	 */
	private static final String[] DEFAULT_HOTKEY_CHARS = {
			null,
			"F3",
			"F2",
			"F1",
			"F2",
			"F2",
			"plus",
			"minus",
			"F3",
			"F5",
			"star"
	};

	private static final String[] DEFAULT_HOTKEY_SHIFTS = {
			null,
			"Shift",
			"Shift",
			"Ctrl",
			"Ctrl",
			"Alt",
			"Alt",
			"Alt",
			"Ctrl",
			"Ctrl",
			"Alt"
	};

	/**
	 * Value a profile stores in both desired resolution keys to ask for full screen;
	 * getClientDimension tests the same number written as a literal.
	 */
	private static final long MAGIC_FULL_SCREEN_SIZE = 0xffffffffL;
	
	// private to prevent instantiation
	private ProfileSupport()
	{
	}
	
	private static final String	DEFAULT_CLIENT_NAME	= "ANDROID-JAVA";

	
	/**
	 * Lookup the client name in the profile.
	 *
	 * @param profile
	 * @return client name (never returns null)
	 */
	public static final String getClientName(ReadableICAProfile profile)
	{
		String	clientName;
		// A user-level name always wins. The client-level name is read only when UseHostname,
		// which defaults to true, is set to false, and after that come the device host name and
		// then DEFAULT_CLIENT_NAME.
		clientName = profile.getStringProperty(ReadableICAProfile.USER_META_SECTION, "WFClient", "ClientName", null);
		if (clientName == null && !profile.getBooleanProperty(ReadableICAProfile.CLIENT_META_SECTION, "WFClient", "UseHostname", true))
		{
			clientName	= profile.getStringProperty(ReadableICAProfile.CLIENT_META_SECTION, "WFClient", "ClientName", null);
		}
		if (clientName == null)
		{
			clientName	= Util.getClientHostName();
		}
		if (clientName == null)
		{
			clientName	= DEFAULT_CLIENT_NAME;
		}
		return clientName;
	}
	
	/**
	 * Keys are numbered from the bare base: for base Server the entries are Server, Server2,
	 * Server3, with no Server1. When max is zero or less, the array is sized by counting present
	 * keys up to the first gap, so Server and Server3 without Server2 give one entry. A positive
	 * max reads exactly that many keys and leaves missing ones null, and a count of zero returns
	 * null.
	 */
	public static final String[] getArrayFromProfile(ReadableICAProfile profile, String meta, String section, String base, int max)
	{
		String[] result;
		
		//	how many entries are there?
		if(max <= 0)
		{
			int i = 0;
			while(true)
			{
				String s = i == 0? base: base+(i+1);
				String s1 = profile.getStringProperty(meta, section, s, null);
				if(s1 == null)
				{
					break;
				}
				i++;
			}
			max = i;
		}
		if(max == 0)
		{
			result = null;
		} else
		{
			result = new String[max];
			for(int j = 0; j < max; j++)
			{
				String s2 = j != 0? base + (j + 1): base;
				result[j] = profile.getStringProperty(meta, section, s2, null);
			}
		}
		return result;
	}
	
	/**
	 * Create one concatenated command line from possibly multiple keys.
	 *
	 * @param profile
	 * @return the concatenated command line
	 */
	public static final String getLongCommandLine(ReadableICAProfile profile)
	{
		String s = profile.getStringProperty("LongCommandLine", null);
		if(s != null)
		{
			String s2;
			// Continuation keys carry a three-digit index padded by trimming "000": index 0 reads
			// LongCommandLine000 and index 12 reads LongCommandLine012. Reading stops at the first
			// missing index, and at index 1000 the padding substring would throw.
			for(int i = 0; ((s2 = profile.getStringProperty("LongCommandLine" + 
					"000".substring(Integer.toString(i).length()) + 
					Integer.toString(i), null)) != null); i++)
			{
				s += s2;
			}

		} else
		{
			// Without LongCommandLine the whole line comes from the param key, so the result may
			// be null.
			s = profile.getStringProperty("param", null);
		}
		return s;
	}
	
	/**
	 * Same numbering and counting as the sectioned overload, but keys are read by name alone. A
	 * result whose entries are all null, which can happen only with a positive max, becomes null.
	 */
	public static final String[] getArrayFromProfile(ReadableICAProfile profile, String base, int max)
	{
		//	how many entries are there?
		if(max <= 0)
		{
			int i = 0;
			while (true)
			{
				String s = i == 0 ? base : base + (i + 1);
				String s1 = profile.getStringProperty(s, null);
				if (s1 == null) break;
				i++;
			}
			max = i;
		}
		
		String[] result;
		if(max == 0)
		{
			return null;
		} 
		
		result = new String[max];
		boolean	notEmpty	= false;
		
		for(int j = 0; j < max; j++)
		{
			String s2 = j != 0? base + (j + 1): base;
			result[j] = profile.getStringProperty(s2, null);
			if(result[j] != null)
			{
				notEmpty	= true;
			}
		}
		if(!notEmpty)
		{
			result	= null;
		}
		return result;
	}
	
	/**
	 * Get an array of values from a key with a comma separated list of values
	 * @param metaData
	 * @param section
	 * @param key
	 * @return
	 */
	public static String[] getArrayFromCommaSeparatedKeyFromProfile(ReadableICAProfile profile, String metaData, String section, String key)
	{
		String[] array = null;
		final String list = profile.getStringProperty(metaData, section, key, null);
		if (list != null)
		{
			// StringTokenizer skips empty tokens and does not trim, so "a,,b" gives two entries
			// and "a, b" gives "a" and " b". An empty value gives a zero-length array, while a
			// missing key gives null.
			final StringTokenizer st = new StringTokenizer(list, ","); //$NON-NLS-1$
			
			int length = st.countTokens();
			array = new String[length];
			
			for (int i = 0; i < length; i++)
			{
				array[i] = st.nextToken();
			}
		}
		return array;
	}
	
	/**
	 * Return the desired client dimension. Uses a default size of 640x480.
	 *
	 * @param profile
	 * @return the desired client dimension
	 */
	public static CtxDimension getClientDimension(ReadableICAProfile profile)
	{
		return getClientDimension(profile, 640, 480);
	}

	/**
	 * Return the desired client dimension. Uses the given default size if not found in the .ICA file
	 *
	 * @param profile
	 * @return the desired client dimension
     */
    public static CtxDimension getClientDimension(ReadableICAProfile profile, int def_h, int def_v)
    {
        // Stays -1 when profile is null, which sends both axes to the defaults at the end.
        long width = -1;                 // the value that we will return to the caller
        long height = -1;
		if(profile != null)
        {
            // The screen and the work area are the device's display.
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            // Both rectangles take the same display size, so the work area here is the whole
            // screen.
            CtxRectangle screenRect		= new CtxRectangle(screen.widthPixels, screen.heightPixels);
			CtxRectangle workAreaRect	= new CtxRectangle(screen.widthPixels, screen.heightPixels);
            boolean	twiMode	= profile.getBooleanProperty("TWIMode", false);
            // Seamless mode returns the full display at once and skips the 16 to 2048 range check
            // applied below.
            if (twiMode && Platform.canDoTWI())
            {
               	return screenRect.getSize();
            }

            // The root width and height keys are the starting values, and they survive only if no
            // later rule replaces them.
            width = profile.getLongProperty("width", 10, -1L);
            height = profile.getLongProperty("height", 10, -1L);
        	
        	int winType = profile.getIntProperty("DesiredWinType", 10, -1);
        	// Without DesiredWinType, a valid ScreenPercent takes precedence over every resolution
        	// key.
        	if(winType == -1)
        	{
        		//	no DesiredWinType has been applied to this profile	
	        	//	look for ScreenPercent
        		int percent = profile.getIntProperty("ScreenPercent", 10, 0);
	        	// Values outside 1 to 100 are treated as absent.
	        	if(percent > 0x64 || percent < 1)
	            {
	                percent = 0x0;
	            }    
        		if (percent != 0)
        		{
		        	double temp = percent;
		        	temp = temp / 100;
		        	// The percentage is of screen area, so each side is scaled by its square root:
		        	// 25 percent of a 1920x1080 display gives a factor of 0.5 and a 960x540
		        	// window.
		        	double temp2 = Math.sqrt(temp);
		        	width = (long)(screenRect.width * temp2);
		        	height = (long)(screenRect.height * temp2);
        		}
        		else
        		{
		            // Each read uses the previous result as its default, so root overrides system,
		            // system overrides global, and global overrides the width key read above.
		            width = profile.getLongProperty(ReadableICAProfile.GLOBAL_META_SECTION, "Thinwire3.0", "DesiredHRes", 10, width);
		            width = profile.getLongProperty(ReadableICAProfile.SYSTEM_META_SECTION, "Thinwire3.0", "DesiredHRes", 10, width);
		            width = profile.getLongProperty("DesiredHRes", 10, width);
		            
		            height = profile.getLongProperty(ReadableICAProfile.GLOBAL_META_SECTION, "Thinwire3.0", "DesiredVRes", 10, height);
		            height = profile.getLongProperty(ReadableICAProfile.SYSTEM_META_SECTION, "Thinwire3.0", "DesiredVRes", 10, height);
		            height = profile.getLongProperty("DesiredVRes", 10, height);
		            
		            //	look for the magic sized key, if found, set screen size	
		            boolean fscrwidth;
		            if(width == 0xffffffffL)
		            {
		                fscrwidth = true;
		            } else
		            {
		                fscrwidth = false;
		            }
		            // Both axes must carry the magic value. If only one does, it is left as is,
		            // and the range check below then replaces it because 4294967295 exceeds 2048.
		            if(fscrwidth && height == 0xffffffffL)
		            {
		                //	reset values to full dimension
		                width = workAreaRect.width;
		                height = workAreaRect.height;
		            }
        		}
            } 
        	else
        	{	
        		// Type 6 scales each side linearly by ScreenPercent, which defaults to 100: 50
        		// percent of 1920x1080 gives 960x540. Type 7 takes the work area, and any other
        		// type keeps the root width and height.
        		if (winType == 0x6  || winType == 0X7) 
        		{
            		if (winType == 0x6) 
            		{
	             		int scale_factor = profile.getIntProperty("ScreenPercent",
	            				          10, 
	            				          100);
	             		width = screenRect.width * scale_factor / 100;
	             		height = screenRect.height * scale_factor / 100;
            		} else 
            		{
            			width = workAreaRect.width;
	             		height = workAreaRect.height;
            		}          	
            	}
				// Here the first resolution key found wins, checked as root, then system, then
				// global, which is the reverse of the override order used when DesiredWinType is
				// absent. Only an axis still at -1 is filled in.
				if(width == -1)
				{
					width = profile.getLongProperty("DesiredHRes", 10, -1L);
				}
				if(width == -1)
				{
					width = profile.getLongProperty(ReadableICAProfile.SYSTEM_META_SECTION, "Thinwire3.0", "DesiredHRes", 10, -1L);
				}
				if(width == -1)
				{
					width = profile.getLongProperty(ReadableICAProfile.GLOBAL_META_SECTION, "Thinwire3.0", "DesiredHRes", 10, -1L);
				}
				if(height == -1)
				{
					height = profile.getLongProperty("DesiredVRes", 10, -1L);
				}
				if(height == -1)
				{
					height = profile.getLongProperty(ReadableICAProfile.SYSTEM_META_SECTION, "Thinwire3.0", "DesiredVRes", 10, -1L);
				}
				if(height == -1)
				{
					height = profile.getLongProperty(ReadableICAProfile.GLOBAL_META_SECTION, "Thinwire3.0", "DesiredVRes", 10, -1L);
				}
        	}
   	
        }
		// Each axis is checked on its own: a value of 15 or less, or above 2048, falls back to the
		// given default. So a 2560-wide full-screen request becomes def_h while its height may be
		// kept.
		if (width <= 0xf || width > 2048)
		{
            width = def_h;
		}
		
		if (height <= 0xf || height > 2048)
		{
            height = def_v;
		}
		return new CtxDimension((int) width, (int) height);
    }
	
	/**
	 * Determine whether the profile requests a full screen session.
	 *
	 * @param profile
	 * @return true if a full screen session is requested
     */
	public static boolean isFullScreen(ReadableICAProfile profile) 
	{
        // Seamless mode always reports false, without the Platform.canDoTWI check that
        // getClientDimension makes.
        boolean	twiMode	= profile.getBooleanProperty("TWIMode", false);
		if (twiMode) {
			return false;
		} else {
			int desiredWinType = profile.getIntProperty("DesiredWinType", 10, -1);
			if (desiredWinType == 0x7) {
				return true;
			} else {
				// Resolves width and height through the same override chain as getClientDimension:
				// the root width and height keys, then global, system and root desired resolution.
				// Both must equal MAGIC_FULL_SCREEN_SIZE, and ScreenPercent plays no part.
				long width = profile.getLongProperty("width", 10, -1L);
				width = profile.getLongProperty(ReadableICAProfile.GLOBAL_META_SECTION, "Thinwire3.0", "DesiredHRes", 10, width);
				width = profile.getLongProperty(ReadableICAProfile.SYSTEM_META_SECTION, "Thinwire3.0", "DesiredHRes", 10, width);
				width = profile.getLongProperty("DesiredHRes", 10, width);
				
				long height = profile.getLongProperty("height", 10, -1L);
				height = profile.getLongProperty(ReadableICAProfile.GLOBAL_META_SECTION, "Thinwire3.0", "DesiredVRes", 10, height);
				height = profile.getLongProperty(ReadableICAProfile.SYSTEM_META_SECTION, "Thinwire3.0", "DesiredVRes", 10, height);
				height = profile.getLongProperty("DesiredVRes", 10, height);

				if (width == MAGIC_FULL_SCREEN_SIZE && height == MAGIC_FULL_SCREEN_SIZE)
					return true;

				return false;
			}
        }
	}
	
	/**
	 * Lookup the title to use for the session window.
	 *
	 * @param profile
	 * @return the title
	 */
	public static String getTitle(ReadableICAProfile profile)
	{
		// Falls back from Title to InitialProgram, where an empty value counts as missing and one
		// leading '#' is dropped, then to Address; the result may be null. An InitialProgram of
		// just "#" yields an empty title, and Address is then not consulted.
		String title = profile.getStringProperty("Title", null);
		if (title == null) {
			title = profile.getStringProperty("InitialProgram", null);
			if ("".equals(title)) {
				title = null;
			}
			if (title != null && title.startsWith("#")) {
				title = title.substring(1); // removes leading '#'
			}
		}
		if (title == null)
			title = profile.getStringProperty("Address", null);
		
		return title;
	}

	public static boolean showSettingsDialog(ReadableICAProfile profile)
	{
		// The dialog needs the configuration archive, named by the same string as CONFIG_ARCHIVE;
		// without it the button flags are not read.
		if(!archiveAvailable(profile,"JICA-configN.jar"))
			return false;
		// The user-level WFClient setting, true when absent, serves as the default for the root
		// ShowSettingsButton key, which overrides it.
		boolean enableShowSettingsButton	= profile.getBooleanProperty(ReadableICAProfile.USER_META_SECTION, "WFClient", "ShowSettingsButton", true);
		return profile.getBooleanProperty("ShowSettingsButton", enableShowSettingsButton);
	}
	
	public static String[] getHotkey(ReadableICAProfile profile, int hotkeyNum)
	{
		String hotkeyBaseLookup = "Hotkey" + hotkeyNum;
		String hotkeyCharLookup = hotkeyBaseLookup + "Char";
		String hotkeyShiftLookup = hotkeyBaseLookup + "Shift";
		// hotkeyNum must be 1 to 11 or the table lookup throws. For hotkey 2 the keys are
		// Hotkey2Char and Hotkey2Shift with defaults F3 and Shift, while hotkey 1 defaults to null
		// for both.
		String defaultChar = DEFAULT_HOTKEY_CHARS[hotkeyNum-1];
		String defaultShift = DEFAULT_HOTKEY_SHIFTS[hotkeyNum-1];
		
		String[] tmp = new String[2];
		tmp[HOTKEY_CHAR] = profile.getStringProperty(ReadableICAProfile.USER_META_SECTION, "WFClient", hotkeyCharLookup, defaultChar);
		tmp[HOTKEY_SHIFT] = profile.getStringProperty(ReadableICAProfile.USER_META_SECTION, "WFClient", hotkeyShiftLookup, defaultShift);
		return tmp;
	}
	
	public static void putHotkey(ReadWriteICAProfile profile, int hotkeyNum, String hotkeyChar, String hotkeyShift) 
	{
		String hotkeyBaseLookup = "Hotkey" + hotkeyNum;
		String hotkeyCharLookup = hotkeyBaseLookup + "Char";
		String hotkeyShiftLookup = hotkeyBaseLookup + "Shift";
		// Both values are stored persistently under the user WFClient section, the same place
		// getHotkey reads them from.
		profile.putProperty(ReadableICAProfile.USER_META_SECTION, "WFClient", hotkeyCharLookup, hotkeyChar, true);
		profile.putProperty(ReadableICAProfile.USER_META_SECTION, "WFClient", hotkeyShiftLookup, hotkeyShift, true);
	}

	
	//
	// Extension archives
	//
	// Some function on the client is provided by optional extension jars.
	// The client uses the archive property in the root section of the
	// profile to determine which extensions are allowed to be used.
	//
	public static final String	CONFIG_ARCHIVE					= "JICA-configN.jar";
	public static final String	AUDIO_ARCHIVE					= "JICA-audioN.jar";
	public static final String	ENCRYPTION_ARCHIVE				= "JICA-sicaN.jar";
	public static final String	SEAMLESS_ARCHIVE				= "JICA-seamlessN.jar";
	public static final String	LATENCY_REDUCTION_ARCHIVE		= "JICA-zlcN.jar";
	public static final String	CDM_ARCHIVE						= "JICA-cdmN.jar";
	public static final String	PRINTER_ARCHIVE					= "JICA-printerN.jar";
	public static final String	CLIPBOARD_ARCHIVE				= "JICA-clipboardN.jar";
	public static final String	BROWSE_ARCHIVE					= "JICA-browseN.jar";
	public static final String	CORE_ARCHIVE					= "JICA-coreN.jar";

	/**
	 * Indicate whether an extension archive is available for use in this profile's session.
	 *
	 * @param profile
	 * @param archiveName one of the ARCHIVE values.
	 * @return true if no archive list is given, or the list names the archive or JICAEngN.jar.
	 */
	public static boolean archiveAvailable(ReadableICAProfile profile, String archiveName)
	{
		// The list is tested by plain substring matching and is not split into entries.
		// JICAEngN.jar in the list enables every archive, and a profile with no list makes every
		// archive available.
		String	archiveList	= profile.getStringProperty("archive", null);
		
		if(archiveList == null || archiveList.indexOf(archiveName) >= 0 || archiveList.indexOf("JICAEngN.jar") >= 0)
			return true;
		return false;
	}

	
}
