/*
 * Reads an app-launch URI into launch settings. After the base constructor returns, field
 * initializers set the defaults and parseQueryMap overwrites them from query entries; callers then
 * read the values through getters. Numeric keys are parsed as int, and a non-numeric value always
 * becomes a URISyntaxException quoting the whole URI. Out-of-range numbers are handled in two
 * ways: gateway type and auth throw, while resolution, zoom, SD card level and orientation fall
 * back to 0. Keyboard flags arrive in one bit layout and are stored in another, with
 * mapUriKeyboardMapToAndroidKeyboardMap translating both the default and any "ko" value.
 */
package com.pelvaro.client.UriParsers;

import android.util.Log;

import java.net.URISyntaxException;
import java.util.Map;

public class LaunchAppUriParser extends CtxsUriParser 
{
	/**
	 * One-bit flags of the keyboard mask as it appears in a "ko" value; a URI combines keys by
	 * OR-ing them into one integer.
	 */
	private static final int KEY_ALT = 0x1;
	private static final int KEY_ALT_TAB = 0x2;
	private static final int KEY_COPY = 0x4;
	private static final int KEY_CTRL_ALT_DEL = 0x8;
	private static final int KEY_CTRL_ESC = 0x10;
	private static final int KEY_ALT_F4 = 0x20;
	private static final int KEY_CUT = 0x40;
	private static final int KEY_DEL = 0x80;
	private static final int KEY_END = 0x100;
	private static final int KEY_ESC = 0x200;
	private static final int KEY_F1 = 0x400;
	private static final int KEY_F2 = 0x800;
	private static final int KEY_F3 = 0x1000;
	private static final int KEY_F4 = 0x2000;
	private static final int KEY_F5 = 0x4000;
	private static final int KEY_F6 = 0x8000;
	private static final int KEY_F7 = 0x10000;
	private static final int KEY_F8 = 0x20000;
	private static final int KEY_F9 = 0x40000;
	private static final int KEY_F10 = 0x80000;
	private static final int KEY_F11 = 0x100000;
	private static final int KEY_F12 = 0x200000;
	private static final int KEY_HOME = 0x400000;
	private static final int KEY_IME = 0x800000;
	private static final int KEY_PGDN = 0x1000000;
	private static final int KEY_PGUP = 0x2000000;
	private static final int KEY_PASTE = 0x4000000;
	private static final int KEY_REFRESH = 0x8000000;
	private static final int KEY_SAVE = 0x10000000;
	private static final int KEY_SLIDE_SHOW = 0x20000000;
	private static final int KEY_TAB = 0x40000000;
	/**
	 * 0x80000000 is the int sign bit, so this constant is negative; Integer.parseInt rejects
	 * "2147483648", so a "ko" value can only carry this bit as a negative number such as
	 * -2147483648.
	 */
	private static final int KEY_UNDO = 0x80000000;
	
	/**
	 * Works out to 0x640000EE in the URI layout; it is translated at field initialisation, so
	 * m_keyboardMap starts as 0x5900006E.
	 */
	private static final int DEFAULT_KEYBOARD_MAP = KEY_ALT_TAB | KEY_COPY | KEY_CTRL_ALT_DEL | KEY_ALT_F4 | KEY_CUT | KEY_DEL |
									  KEY_PASTE | KEY_SLIDE_SHOW | KEY_TAB; 
	
	private String m_appInName;
	private String m_appFName;
	private String m_launchUrl;
	private String m_password;
	private String m_address;
	private String m_domain;
	private String m_userName;
	private boolean m_bUseGateway;
	/**
	 * Gateway type 0 and auth 1 apply when gwt and gwa are absent, and both pass the matching
	 * isValid checks.
	 */
	private int m_gatewayType = 0;
	private int m_gatewayAuth = 1;
	private int m_sessionResolution = 0;
	private boolean m_bCentered = true;
	/**
	 * -1 means pid and shortcutCookie were not supplied; an explicit "pid=-1" reads the same to
	 * callers.
	 */
	private int m_databaseRowId = -1;
	private int m_shortcutCookie = -1;

	private boolean m_bAskBeforeExit;
	private boolean m_bKeepScreenOn;
	private int m_sdCardAccessLevel = 0;
	private int m_screenOrientation = 0;
	/**
	 * Field initializers run after super(uriString) returns and before the constructor body, so
	 * this and the other defaults are in place before parseQueryMap overwrites them.
	 */
	private int m_keyboardMap = mapUriKeyboardMapToAndroidKeyboardMap(DEFAULT_KEYBOARD_MAP);
	private int m_initialZoom = 0;
	
	public LaunchAppUriParser(String uriString) throws URISyntaxException 
	{
		super(uriString);
		
		parseQueryMap();
	}

	@Override
	protected void parseQueryMap() throws URISyntaxException
	{
		int int32Value;

		// Keys are matched case-sensitively and unknown ones are ignored. "inname" and "appname"
		// set the same field, so if both appear, whichever the map yields later wins.
		for (Map.Entry<String, String> entry : m_queryStringMap.entrySet())
		{
			String key = entry.getKey();
			
			if ("inname".equals(key) || "appname".equals(key))
			{
				m_appInName = getUTF8EncodedValue(entry);
			}
			else if ("fname".equals(key))
			{
				m_appFName = getUTF8EncodedValue(entry);
			}
			else if ("p".equals(key))
			{
				m_password = getUTF8EncodedValue(entry);
			}
			else if ("shortcutCookie".equals(key))
			{
				try
				{
					m_shortcutCookie = Integer.parseInt(getUTF8EncodedValue(entry));
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid shortcutcookie value", "uriString = " + m_uriString);
				}
			}
			else if ("pid".equals(key))
			{
				try
				{
					m_databaseRowId = Integer.parseInt(getUTF8EncodedValue(entry));
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid pid value", "uriString = " + m_uriString);
				}
			}
			else if ("s".equals(key))
			{
				m_address = getUTF8EncodedValue(entry);
			}
			else if ("u".equals(key))
			{
				m_userName = getUTF8EncodedValue(entry);
			}
			else if ("d".equals(key))
			{
				m_domain = getUTF8EncodedValue(entry);
			}
			else if ("gw".equals(key))
			{
				try
				{
					// Any non-zero integer enables the gateway, so "gw=5" counts as on; only
					// "gw=0" turns it off.
					m_bUseGateway = Integer.parseInt(getUTF8EncodedValue(entry)) != 0;
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid gw value", "uriString = " + m_uriString);
				}
			}
			else if ("gwt".equals(key))
			{
				try
				{
					// The field is assigned before validation, but the throw aborts construction,
					// so a rejected value such as 7 never reaches a getter.
					m_gatewayType = Integer.parseInt(getUTF8EncodedValue(entry));
					if (!isValidGatewayType(m_gatewayType))
					{
						throw new URISyntaxException("invalid gwt value", "uriString = " + m_uriString);
					}
				}
				catch (NumberFormatException nfe)
				{
					// NumberFormatException is caught before IllegalArgumentException because it
					// extends it; listing the two the other way round would not compile.
					throw new URISyntaxException("invalid gwt value", "uriString = " + m_uriString);
				}
				catch (IllegalArgumentException e)
				{
					throw new URISyntaxException("invalid gwt value", "uriString = " + m_uriString);
				}
			}
			else if ("gwa".equals(key))
			{
				try
				{
					m_gatewayAuth = Integer.parseInt(getUTF8EncodedValue(entry));
					if (!isValidGatewayAuth(m_gatewayAuth))
					{
						throw new URISyntaxException("invalid gwa value", "uriString = " + m_uriString);
					}
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid gwa value", "uriString = " + m_uriString);
				}
				catch (IllegalArgumentException e)
				{
					throw new URISyntaxException("invalid gwa value", "uriString = " + m_uriString);
				}
			}
			else if ("sesres".equals(key))
			{
				try
				{
					m_sessionResolution = Integer.parseInt(getUTF8EncodedValue(entry));
					
					// Out-of-range resolutions such as 6 or -1 are logged and replaced by 0 rather
					// than rejected, unlike gwt and gwa.
					if (!isValidResolution(m_sessionResolution))
					{
						Log.v("undefined sesres detected", "provided was + " + m_sessionResolution + " defaulting to RESOLUTION_DEFAULT");
						m_sessionResolution = 0;
					}
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid sesres value", "uriString = " + m_uriString);
				}
			}
			else if ("zoom".equals(key))
			{
				try
				{
					m_initialZoom = Integer.parseInt(getUTF8EncodedValue(entry));
					
					if (!isValidZoom(m_initialZoom))
					{
						Log.v("undefined zoom detected", "provided was + " + m_initialZoom + " defaulting to ZOOM_ACTUAL_SIZE");
						m_initialZoom = 0;
					}
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid zoom value", "uriString = " + m_uriString);
				}
			}
			else if ("centered".equals(key))
			{
				try
				{
					int32Value = Integer.parseInt(getUTF8EncodedValue(entry));
					// The default is true, so only an explicit 0 turns centering off; "centered=2"
					// keeps it on.
					m_bCentered = int32Value != 0;
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid centered value", "uriString = " + m_uriString);
				}
			}
			else if ("askexit".equals(key))
			{
				try 
				{
					int32Value = Integer.parseInt(getUTF8EncodedValue(entry)); 
					m_bAskBeforeExit = int32Value != 0;
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid askexit value", "uriString = " + m_uriString);
				}
			}
			else if ("awake".equals(key))
			{
				try 
				{
					int32Value = Integer.parseInt(getUTF8EncodedValue(entry)); 
					m_bKeepScreenOn = int32Value != 0;
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid awake value", "uriString = " + m_uriString);
				}
			}
			else if ("ko".equals(key))
			{
				try 
				{
					// Incoming URI is the desktop/ica engine format, we want to store in the native Android format
					m_keyboardMap = mapUriKeyboardMapToAndroidKeyboardMap(Integer.parseInt(getUTF8EncodedValue(entry)));
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid ko value", "uriString = " + m_uriString);
				}
			}
			else if ("sdcard".equals(key))
			{
				try
				{
					m_sdCardAccessLevel = Integer.parseInt(getUTF8EncodedValue(entry)); 
					// Values outside 0 to 2 silently become 0, without the log entry that sesres
					// and zoom write.
					if (!isValidSdCardLevel(m_sdCardAccessLevel))
					{
						m_sdCardAccessLevel = 0;
					}
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid sdcard value", "uriString = " + m_uriString);
				}
			}
			else if ("orientation".equals(key))
			{
				try
				{
					m_screenOrientation = Integer.parseInt(getUTF8EncodedValue(entry)); 
					if (!isValidOrientation(m_screenOrientation))
					{
						m_screenOrientation = 0;
					}
				}
				catch (NumberFormatException nfe)
				{
					throw new URISyntaxException("invalid orientation value", "uriString = " + m_uriString);
				}
			}
		}
	}

	/**
	 * Accepts exactly 0 through 3; the order of the comparisons has no effect.
	 */
	private boolean isValidGatewayAuth(int auth) 
	{
		return auth == 1 ||
			   auth == 3 ||
			   auth == 0 ||
			   auth == 2;
	}

	/**
	 * Accepts exactly 0 through 2; any other number makes the gwt branch throw.
	 */
	private boolean isValidGatewayType(int type) 
	{
		return type == 1 ||
			   type == 2 ||
			   type == 0;
	}

	private boolean isValidOrientation(int orient) 
	{
		return orient == 0 || 
			   orient == 2 ||
			   orient == 1;
	}

	private boolean isValidSdCardLevel(int level) 
	{
		return level == 1 ||
			   level == 0 ||
			   level == 2;
	}

	// Translates the URI key flags into the app's own keyboard bit layout; the IME flag has no counterpart
	private int mapUriKeyboardMapToAndroidKeyboardMap(int kbMask)
	{
		int androidKeyboardMask = 0;
	
		// The five flags from ALT through CTRL_ESC keep their bit, while ALT_F4 moves up to
		// 0x40000000.
		if ((kbMask & KEY_ALT) != 0)
		{
			androidKeyboardMask |= 0x1;
		}
		
		if ((kbMask & KEY_ALT_TAB) != 0)
		{
			androidKeyboardMask |= 0x2;
		}
	
		if ((kbMask & KEY_COPY) != 0)
		{
			androidKeyboardMask |= 0x4;
		}
	
		if ((kbMask & KEY_CTRL_ALT_DEL) != 0)
		{
			androidKeyboardMask |= 0x8;
		}
	
		if ((kbMask & KEY_CTRL_ESC) != 0)
		{
			androidKeyboardMask |= 0x10;
		}
	
		if ((kbMask & KEY_ALT_F4) != 0)
		{
			androidKeyboardMask |= 0x40000000;
		}
	
		// From CUT to HOME each flag moves down one bit, e.g. CUT 0x40 becomes 0x20 and HOME
		// 0x400000 becomes 0x200000, filling the slot that ALT_F4 vacated.
		if ((kbMask & KEY_CUT) != 0)
		{
			androidKeyboardMask |= 0x20;
		}
	
		if ((kbMask & KEY_DEL) != 0)
		{
			androidKeyboardMask |= 0x40;
		}
	
		if ((kbMask & KEY_END) != 0)
		{
			androidKeyboardMask |= 0x80;
		}
	
		if ((kbMask & KEY_ESC) != 0)
		{
			androidKeyboardMask |= 0x100;
		}
	
		if ((kbMask & KEY_F1) != 0)
		{
			androidKeyboardMask |= 0x200;
		}
	
		if ((kbMask & KEY_F2) != 0)
		{
			androidKeyboardMask |= 0x400;
		}
	
		if ((kbMask & KEY_F3) != 0)
		{
			androidKeyboardMask |= 0x800;
		}
	
		if ((kbMask & KEY_F4) != 0)
		{
			androidKeyboardMask |= 0x1000;
		}
	
		if ((kbMask & KEY_F5) != 0)
		{
			androidKeyboardMask |= 0x2000;
		}
	
		if ((kbMask & KEY_F6) != 0)
		{
			androidKeyboardMask |= 0x4000;
		}
	
		if ((kbMask & KEY_F7) != 0)
		{
			androidKeyboardMask |= 0x8000;
		}
	
		if ((kbMask & KEY_F8) != 0)
		{
			androidKeyboardMask |= 0x10000;
		}
	
		if ((kbMask & KEY_F9) != 0)
		{
			androidKeyboardMask |= 0x20000;
		}
	
		if ((kbMask & KEY_F10) != 0)
		{
			androidKeyboardMask |= 0x40000;
		}
	
		if ((kbMask & KEY_F11) != 0)
		{
			androidKeyboardMask |= 0x80000;
		}
	
		if ((kbMask & KEY_F12) != 0)
		{
			androidKeyboardMask |= 0x100000;
		}
	
		if ((kbMask & KEY_HOME) != 0)
		{
			androidKeyboardMask |= 0x200000;
		}
	
		// IME has no branch, so its 0x800000 is dropped and the flags from PGDN on move down two
		// bits, e.g. PGDN 0x1000000 becomes 0x400000 and UNDO 0x80000000 becomes 0x20000000.
		if ((kbMask & KEY_PGDN) != 0)
		{
			androidKeyboardMask |= 0x400000;
		}
	
		if ((kbMask & KEY_PGUP) != 0)
		{
			androidKeyboardMask |= 0x800000;
		}
	
		if ((kbMask & KEY_PASTE) != 0)
		{
			androidKeyboardMask |= 0x1000000;
		}
	
		if ((kbMask & KEY_REFRESH) != 0)
		{
			androidKeyboardMask |= 0x2000000;
		}
	
		if ((kbMask & KEY_SAVE) != 0)
		{
			androidKeyboardMask |= 0x4000000;
		}
	
		if ((kbMask & KEY_SLIDE_SHOW) != 0)
		{
			androidKeyboardMask |= 0x8000000;
		}
	
		if ((kbMask & KEY_TAB) != 0)
		{
			androidKeyboardMask |= 0x10000000;
		}
	
		if ((kbMask & KEY_UNDO) != 0)
		{
			androidKeyboardMask |= 0x20000000;
		}
	
		// No branch sets the sign bit, so the result is never negative. For example, "ko=70" is
		// 0x46, which is CUT, COPY and ALT_TAB, and it maps to 0x20 | 0x4 | 0x2 = 38.
		return androidKeyboardMask;
	}
	
	/**
	 * Accepts 0, 1 and 2; anything else makes the zoom branch log and fall back to 0.
	 */
	private boolean isValidZoom(int zoom)
	{
		return (zoom == 0 ||
				zoom == 1 ||
				zoom == 2);
	}
	
	/**
	 * Accepts 0 through 5; anything else makes the sesres branch log and fall back to 0.
	 */
	private boolean isValidResolution(int sesRes)
	{
		return (sesRes == 0 ||
				sesRes == 1 ||
				sesRes == 2 ||
				sesRes == 3 ||
				sesRes == 4 ||
				sesRes == 5);
	}
	
	public String getAppInName()
	{
		return m_appInName;
	}
	
	public String getAppFName()
	{
		return m_appFName;
	}
	
	public String getLaunchUrl()
	{
		return m_launchUrl;
	}
	
	public int getDatabaseProfileRowId()
	{
		// -1 unless a "pid" entry parsed successfully.
		return m_databaseRowId;
	}
	
	public String getPassword()
	{
		return m_password;
	}
	
	public int getShortcutCookie()
	{
		// -1 unless a "shortcutCookie" entry parsed successfully.
		return m_shortcutCookie;
	}
	 
	public String getAddress()
	{
		return m_address;
	}

	public String getUsername()
	{
		return m_userName;
	}

	public String getDomain()
	{
		return m_domain;
	}

	public boolean isUsingAccessGateway()
	{
		return m_bUseGateway;
	}

	public int getGatewayType()
	{
		// Raw number, already checked to be 0, 1 or 2 when it came from the URI.
		return m_gatewayType;
	}

	public int getGatewayAuth()
	{
		// Raw number, already checked to lie in 0 to 3 when it came from the URI.
		return m_gatewayAuth;
	}

	public boolean isAskBeforeExit()
	{
		return m_bAskBeforeExit;
	}

	public boolean isKeepScreenOn()
	{
		return m_bKeepScreenOn;
	}

	public int getKeyboardMap()
	{
		// Returns the translated layout, not the bits from the URI, e.g. 0x5900006E when no "ko"
		// key was given.
		return m_keyboardMap;
	}
	
	public int getSessionResolution()
	{
		return m_sessionResolution;
	}

	public boolean isStartCentered() 
	{
		return m_bCentered;
	}
	
	public int getSDCardAccessLevel()
	{
		// Always 0, 1 or 2, since out-of-range input is reset to 0 during parsing.
		return m_sdCardAccessLevel;
	}
	
	public int getScreenOrientation()
	{
		// Always 0, 1 or 2, since out-of-range input is reset to 0 during parsing.
		return m_screenOrientation;
	}

	public int getInitialZoom() {
		return m_initialZoom;
	}
}
