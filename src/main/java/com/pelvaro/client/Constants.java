/*
 * Fixed values shared across the client: action codes, limits for browser lists and screen
 * resolution, color, window, encryption, protocol and dialog codes, default ports, and classpath
 * locations and sizes of image resources. Every member is a compile-time constant, so no
 * initialization order applies.
 */
package com.pelvaro.client;

public class Constants {
	/** Action identifiers */
	public static final String DISCONNECT_ACTION = "a2"; //$NON-NLS-1$
	/**
	 * Action codes run from "a0" for configuration up to "a6"; each code is distinct, so a code
	 * maps back to exactly one action.
	 */
	public static final String CONNECT_ACTION = "a1"; //$NON-NLS-1$
	public static final String CONFIG_ACTION = "a0"; //$NON-NLS-1$
	public static final String FRAME_ACTION = "a3"; //$NON-NLS-1$
	public static final String EMBED_ACTION = "a4"; //$NON-NLS-1$
	public static final String RAISE_ACTION = "a5"; //$NON-NLS-1$
	public static final String PROPS_ACTION = "a6"; //$NON-NLS-1$
	
	/** Browser list fillers */
	public static final int BROWSERS_PER_GROUP = 5;
	/**
	 * Five browsers in each of three groups give 15 slots in all.
	 */
	public static final int BROWSERS_GROUP_COUNT = 3;
	/**
	 * Placed in a browser slot that holds no real entry.
	 */
	public static final String BROWSER_NULL = "-----"; //$NON-NLS-1$
	
	/** Resolution limits */
	public static final int MIN_HRES = 128;
	/**
	 * The default resolution must stay inside these bounds: 640 lies within 128..6400 and 480
	 * within 128..4800.
	 */
	public static final int MAX_HRES = 6400;
	public static final int MIN_VRES = 128;
	public static final int MAX_VRES = 4800;
	public static final int DEF_HRES = 640;
	public static final int DEF_VRES = 480;
	
	/** Color settings */
	public static final int WINDOW_COLORS_4_BIT = 1;
	/**
	 * Each color value is a different power of two (1, 2, 4, 8), so no two share a bit.
	 */
	public static final int WINDOW_COLORS_8_BIT = 2;
	public static final int WINDOW_COLORS_16_BIT = 4;
	public static final int WINDOW_COLORS_24_BIT = 8;
	
	/** Window Types */
	public static final int WINDOW_TYPE_SCALE_DESKTOP = 6;
	/**
	 * Window type codes start at 6, not 0, so they cannot be mistaken for the color values above.
	 */
	public static final int WINDOW_TYPE_FULLSCREEN = 7;
	
	/** Encryption levels. */
	public static final int ENCRYPTION_LEVEL_NONE = 0;
	/**
	 * Levels rise from 0 (none) to 5 (RC5 128-bit); the order is the only meaning the numbers
	 * carry here.
	 */
	public static final int ENCRYPTION_LEVEL_BASIC = 1;
	public static final int ENCRYPTION_LEVEL_RC5_128_LOGIN = 2;
	public static final int ENCRYPTION_LEVEL_RC5_40 = 3;
	public static final int ENCRYPTION_LEVEL_RC5_56 = 4;
	public static final int ENCRYPTION_LEVEL_RC5_128 = 5;
	/**
	 * Defaults to the basic level, value 1, not to no encryption.
	 */
	public static final int DEF_ENCRYPT_LEVEL = ENCRYPTION_LEVEL_BASIC;

	/** Engine build information */
	public static final String ENG_NUM = "${engineno}"; //$NON-NLS-1$
	public static final int ENGINE_BUILD_NUMBER = 1;

	public static final String ENG_RELEASE_TYPE = ""; //$NON-NLS-1$

	/** Image Locations */
	public static final String ICA_LOGO_IMAGE = "com/pelvaro/client/icalogo.gif"; //$NON-NLS-1$
	/**
	 * Image paths are relative resource names without a leading slash, so resolving them depends
	 * on the loader used.
	 */
	public static final String SMALLICA_IMAGE = "com/pelvaro/client/smallica.gif"; //$NON-NLS-1$
	public static final String BIGICA_IMAGE = "com/pelvaro/client/bigica.gif"; //$NON-NLS-1$
	public static final String BLANK_IMAGE = "com/pelvaro/client/blank.gif"; //$NON-NLS-1$
	public static final String CITRIX_IMAGE = "com/pelvaro/client/citrix.gif"; //$NON-NLS-1$
	/**
	 * Pixel size of the logo image, 310 wide by 149 high.
	 */
	public static final int ICA_LOGO_HEIGHT = 149;
	public static final int ICA_LOGO_WIDTH = 310;
	
	/** Image Locations */
	public static final String DIALOG_WARNING_IMAGE = "com/pelvaro/client/warning.gif"; //$NON-NLS-1$
	public static final String DIALOG_ERROR_IMAGE = "com/pelvaro/client/error.gif"; //$NON-NLS-1$
	public static final String DIALOG_QUESTION_IMAGE = "com/pelvaro/client/question.gif"; //$NON-NLS-1$
	/**
	 * Dialog icons are square, 33 by 33 pixels.
	 */
	public static final int DIALOG_IMAGE_WIDTH = 33;
	public static final int DIALOG_IMAGE_HEIGHT = 33;
	
	public static final String ZL_IMAGE = "com/pelvaro/client/zl.gif"; //$NON-NLS-1$
	
	/** SOCKS protocol version numbers */
	public static final int SOCKS_VERSION_DEFAULT = -1;
	
	/** Port Numbers */
	public static final int SOCKS_DEFAULT_PORT = 1080;
	/**
	 * 1080 is the well-known SOCKS port and 443 the well-known HTTPS port.
	 */
	public static final int SSL_DEFAULT_PORT = 443;
	public static final int END_REDIRECT_DELAY = 2;
	
	/** Protocols */
	public static final int PROTOCOL_TCPIP = 1;
	/**
	 * Protocol codes are not contiguous: TCP/IP is 1, HTTP 5 and HTTPS 6.
	 */
	public static final int PROTOCOL_HTTP = 5;
	public static final int PROTOCOL_HTTPS = 6;
	
	/** Dialog message types. */
	public static final int DIALOG_UNTYPED = 0;
	/**
	 * Dialog types run 0 to 3, with 0 meaning a message with no type.
	 */
	public static final int DIALOG_QUESTION = 1;
	public static final int DIALOG_WARNING = 2;
	public static final int DIALOG_ERROR = 3;
	
	/** Connections Images */
	public static final String CONNECTIONS_IMAGE = "com/pelvaro/client/connections16x16.gif"; //$NON-NLS-1$
	/**
	 * Icon resources for connection lists and printer entries, in the same package folder as the
	 * images above.
	 */
	public static final String PADLOCK_IMAGE = "com/pelvaro/client/padlock.gif"; //$NON-NLS-1$
	public static final String SERVER_IMAGE = "com/pelvaro/client/server16x16.gif"; //$NON-NLS-1$
	public static final String SERVER_SSL_IMAGE = "com/pelvaro/client/server_ssl16x16.gif"; //$NON-NLS-1$
	public static final String SEAMLESS_CONNECTION_IMAGE = "com/pelvaro/client/seamless16x16.gif"; //$NON-NLS-1$
	public static final String SEAMLESS_CONNECTION_SSL_IMAGE = "com/pelvaro/client/seamless_ssl16x16.gif"; //$NON-NLS-1$
	public static final String PRINTER_AUTO_IMAGE = "com/pelvaro/client/printer_auto.gif"; //$NON-NLS-1$
	public static final String PRINTER_AUTO_DEFAULT_IMAGE = "com/pelvaro/client/printer_auto_default.gif"; //$NON-NLS-1$
	public static final String PRINTER_UNAVAILABLE_IMAGE = "com/pelvaro/client/printer_unavailable.gif"; //$NON-NLS-1$
	public static final String PRINTER_IMAGE = "com/pelvaro/client/printer.gif"; //$NON-NLS-1$
	public static final String PRINTER_DEFAULT_IMAGE = "com/pelvaro/client/printer_default.gif"; //$NON-NLS-1$
	
}
