/*
 * Holds the key names, fixed option values, and numeric defaults and limits for a configuration
 * built from named ini files, sections and keys, all gathered as constants in one class. Most
 * entries pair a key-name string (the STR_, PARAM_ and similar names) with a DEF_ default and, for
 * some numbers, MIN_ or MAX_ bounds. Each static final field here is set from a constant
 * expression, so Java copies its value into every class that uses it at compile time. Changing a
 * value therefore also needs those classes recompiled.
 */
package com.pelvaro.client;

/**
 * Declared final and given only a private constructor, so it cannot be subclassed and only its own
 * code could create an instance; the static constants are read through the class name.
 */
public final class SectionStrings
{

    /**
     * Private and empty, so no other class can call new on this holder of constants.
     */
    private SectionStrings() {
    }

    public static final String CLIENT_NAME = "ClientName";
    public static final String DEF_CLIENT_NAME = "";

    /**
     * Defaults for the keys named by STR_STOPWATCH_HACK and STR_SAFELOCK further down; both are
     * true.
     */
    public static final boolean DEF_STOPWATCH_HACK = true;
    public static final boolean DEF_SAFELOCK = true;

    public static final String STR_WINDOW_XPOS = "WindowXPos";
    public static final String STR_WINDOW_YPOS = "WindowYPos";

    public static final String STR_DESIRED_COLOR = "DesiredColor";

    public static final String STR_STOPWATCH_HACK = "StopWatchHack";
    /**
     * Unlike most key names here this one starts in lower case, so wherever keys are matched
     * case-sensitively the spelling safeLock must be kept exactly.
     */
    public static final String STR_SAFELOCK = "safeLock";

    public static final String STR_DESIRED_HRES = "DesiredHRes";
    /**
     * Default for the key named by STR_DESIRED_COLOR, declared between the resolution keys but
     * separate from them.
     */
    public static final int DEF_DESIREDCOLOR = 2;

    /**
     * Upper bounds for the DesiredHRes and DesiredVRes values; both are 2048, and no lower bound
     * is declared for either.
     */
    public static final int MAX_DESIREDHRES = 2048;

    public static final String STR_DESIRED_VRES = "DesiredVRes";
    public static final int MAX_DESIREDVRES = 2048;

    public static final String STR_DESIRED_WIN_TYPE = "DesiredWinType";

    public static final String STR_TITLE = "Title";

    public static final String STR_ADDRESS = "Address";

    /**
     * Shares the value * with STR_DEFAULT_SSL_PROXY_HOST, but the two are distinct constants, so
     * changing one leaves the other as it is.
     */
    public static final String STR_SPECIAL_CGPADDRESS = "*";

    public static final String STR_DEFAULT_CGPADDRESS = "";
    /**
     * Holds an int port number despite the STR_ prefix, sitting beside the address default
     * STR_DEFAULT_CGPADDRESS.
     */
    public static final int STR_DEFAULT_CGPPORT = 2598;

    public static final String STR_USE_DEFAULT_ENCRYPTION = "UseDefaultEncryption";
    public static final String STR_USE_ALTERNATE_ADDRESS = "UseAlternateAddress";
    public static final String STR_TCP_BROWSER_ADDRESS = "TcpBrowserAddress";
    public static final String STR_HTTP_BROWSER_ADDRESS = "HttpBrowserAddress";
    public static final String STR_BROWSER_PROTOCOL = "BrowserProtocol";
    public static final String STR_INITIAL_PROGRAM = "InitialProgram";

    public static final String STR_ICA_PORT = "ICAPortNumber";

    public static final String STR_ENCRYPTION_LEVEL = "EncryptionLevel";

    /**
     * Status values 0 and 1 kept distinct so a result can be tested for equality against either;
     * the CREnabled key beside them defaults to true.
     */
    public static final int ICACC_SFTA_SUCCESS = 0;
    public static final int ICACC_SFTA_FAILURE = 1;
    public static final String PARAM_CAN_DO_SFTA = "CREnabled";
    public static final boolean DEF_PARAM_CAN_DO_SFTA = true;

    public static final String STR_ENCRYPTION_LEVEL_SESSION =
        "EncryptionLevelSession";
    public static final String STR_TRANSPORT_DRIVER = "TransportDriver";
    public static final String STR_COMPRESS = "Compress";
    public static final String STR_AUTO_FRONT_DIALOGS = "AutoFrontDialogs";
    public static final boolean DEF_AUTO_FRONT_DIALOGS = false;
    public static final String STR_CC_AUTO_CLOSE = "CCAutoClose";
    public static final boolean DEF_CC_AUTO_CLOSE = true;
    /**
     * Keys for the transport reconnect settings; their enable flag, delay minimum and delay
     * default follow, while the retry default sits further down at DEF_TRANS_RECONNECT_RETRIES.
     */
    public static final String TRANS_RECONNECT_ENABLED = "TransportReconnectEnabled";
    public static final String TRANS_RECONNECT_RETRIES = "TransportReconnectRetries";
    public static final String TRANS_RECONNECT_DELAY = "TransportReconnectDelay";
    /**
     * ReconnectDelay has its own, shorter bounds than the transport delay: minimum 2 and default
     * 5, against 5 and 30.
     */
    public static final String END_RECONNECT_DELAY = "ReconnectDelay";

    public static final boolean DEF_TRANS_RECONNECT_ENABLED = true;
    /**
     * Each default sits above its minimum, 30 over 5 for the transport delay and 5 over 2 for the
     * end delay, so neither default falls below its bound.
     */
    public static final int MIN_TRANS_RECONNECT_DELAY = 5;
    public static final int DEF_TRANS_RECONNECT_DELAY = 30;
    public static final int MIN_END_RECONNECT_DELAY = 2;
    public static final int DEF_END_RECONNECT_DELAY = 5;

    public static final String STR_ENABLE_NTLM_ON_WINDOWS98 = "EnableNTLMonWindows98";
    public static final boolean DEF_ENABLE_NTLM_ON_WINDOWS98 = false;

    /**
     * Default count for TransportReconnectRetries, declared apart from the other reconnect
     * defaults.
     */
    public static final int DEF_TRANS_RECONNECT_RETRIES = 3;

    public static final String STR_SCREEN_PERCENT = "ScreenPercent";

    public static final String STR_FPS = "RefreshRate";
    /**
     * DEF_FPS equals MAX_FPS at 10 and MIN_FPS equals MIN_DYNAMICFPS at 5, so the default rate
     * sits at the top of the 5 to 10 range; raising the default above 10 would place it outside
     * that range.
     */
    public static final int DEF_FPS = 10;
    public static final int MIN_DYNAMICFPS = 5;
    public static final int MAX_FPS = 10;
    public static final int MIN_FPS = 5;


    public static final String STR_MOUSE_TIMER = "MouseTimer";

    public static final boolean DEF_USE_HOSTNAME = true;

    /**
     * Keys for SOCKS proxy settings, prefixed ICASOCKS; the host and port here are separate keys
     * from the generic ProxyHost and ProxyPort below.
     */
    public static final String STR_SOCKS_PROXY_PORT_NUMBER = "ICASOCKSProxyPortNumber";
    public static final String STR_SOCKS_PROXY_HOST = "ICASOCKSProxyHost";
    public static final String STR_SOCKS_PROTOCOL_VERSION = "ICASOCKSProtocolVersion";
    public static final String STR_SOCKS_RFC1929_USER_NAME ="ICASOCKSrfc1929UserName";
    public static final String STR_SOCKS_RFC1929_PASSWORD ="ICASOCKSrfc1929Password";

    /**
     * Key ProxyType and its allowed values; the tunnel type is stored as Secure rather than a word
     * matching the constant name, and None is also the text of PRINTER_UPD_DRIVER_NONE and
     * ENCNONE.
     */
    public static final String STR_PROXY_TYPE = "ProxyType";
    public static final String STR_PROXY_TYPE_NONE = "None";
    public static final String STR_PROXY_TYPE_AUTO = "Auto";
    public static final String STR_PROXY_TYPE_SCRIPT = "Script";
    public static final String STR_PROXY_TYPE_SOCKS = "Socks";
    public static final String STR_PROXY_TYPE_SOCKSV4 = "SocksV4";
    public static final String STR_PROXY_TYPE_SOCKSV5 = "SocksV5";
    public static final String STR_PROXY_TYPE_TUNNEL = "Secure";
    public static final String STR_PROXY_HOST = "ProxyHost";
    public static final String STR_PROXY_PORT = "ProxyPort";
    public static final String STR_PROXY_USERNAME = "ProxyUsername";
    public static final String STR_PROXY_PASSWORD = "ProxyPassword";
    public static final String STR_PROXY_EXCLUDE_LIST = "ProxyExcludeList";
    public static final String STR_PROXY_USE_FQDN = "ProxyUseFQDN";
    public static final boolean DEF_PROXY_USE_FQDN = false;
    public static final String STR_PROXY_AUTOCONFIG_URL = "ProxyAutoConfigURL";

    public static final String STR_SSL_ENABLE = "SSLEnable";
    /**
     * Com, Gov and All are values rather than key names, declared beside the SSLCiphers key named
     * by STR_SSL_CIPHERS.
     */
    public static final String STR_COM_SSL_CIPHERS = "Com";
    public static final String STR_GOV_SSL_CIPHERS = "Gov";
    public static final String STR_ALL_SSL_CIPHERS = "All";
    public static final String STR_SSL_CERT = "SSLCACert";
    public static final String STR_SSL_CIPHERS = "SSLCiphers";
    public static final String STR_SSL_CERT_COUNT = "SSLNoCACerts";
    public static final String STR_SSL_PROXY_HOST = "SSLProxyHost";
    public static final String STR_SSL_PROXY_PORT = "SSLProxyPortNumber";
    public static final String STR_DEFAULT_SSL_PROXY_HOST = "*";
    public static final String CRL_POLICY_CHECK = "SSLCertificateRevocationCheckPolicy";

    public static final String STR_V3PROTOCOL= "V3Protocol";
    public static final String STR_PERSISTENT_CACHE_ENABLED= "PersistentCacheEnabled";

    public static final String STR_CLIENT_AUDIO = "ClientAudio";
    public static final String STR_SSL_PROTOCOL_VERSION = "SecureChannelProtocol";
    /**
     * The three values for SecureChannelProtocol, all in lower case unlike the key names.
     */
    public static final String STR_SSL_PROTOCOL_VERSION_TLS= "tls";
    public static final String STR_SSL_PROTOCOL_VERSION_DETECT= "detect";
    public static final String STR_SSL_PROTOCOL_VERSION_SSL= "ssl";

    /**
     * Refers to the detect constant, so it resolves to detect and follows any change to
     * STR_SSL_PROTOCOL_VERSION_DETECT at compile time.
     */
    public static final String DEF_SSL_PROTOCOL_VERSION =
        STR_SSL_PROTOCOL_VERSION_DETECT;

    public static final String STR_MAX_REQUEST_SIZE2 = "MaxRequestSize2";
    public static final String STR_MAX_WINDOW_SIZE2 = "MaxWindowSize2";

    /**
     * In decimal these are 4116, 62500 and 65535; the window default stays below its 65535
     * maximum, while no maximum is declared for the request size.
     */
    public static final int DEF_MAX_REQUEST_SIZE2 = 0x1014;
    public static final int DEF_MAX_WINDOW_SIZE2 = 0xf424;
    public static final int MAX_MAX_WINDOW_SIZE2 = 0xffff;

    /**
     * STR_CGPADDRESS is a key name, whereas STR_SPECIAL_CGPADDRESS and STR_DEFAULT_CGPADDRESS
     * above are values.
     */
    public static final String STR_CGPALLOW = "PermitCGP";
    public static final String STR_CGPADDRESS = "CGPAddress";
    public static final String STR_CGPSECURITYTICKET = "CGPSecurityTicket";

    public static final String STR_THINIMAGE = "SpeedScreenIA";
    public static final boolean DEF_THINIMAGE = true;

    /**
     * Five scope files, followed by five section names and five command-line names, matched by
     * their UI_, SYSTEM_, GLOBAL_, USER_ and CLIENT_ prefixes; for example, the UI group is
     * uistate.ini, section ui and command-line name iniui.
     */
    public static final String CLIENT_SCOPE_FILE = "wfcname.ini";
    public static final String USER_SCOPE_FILE = "appsrv.ini";
    public static final String SYSTEM_SCOPE_FILE = "wfclient.ini";
    public static final String GLOBAL_SCOPE_FILE = "module.ini";
    public static final String UI_SCOPE_FILE = "uistate.ini";

    public static final String UI_META_SECTION = "ui";
    public static final String SYSTEM_META_SECTION = "system";
    public static final String GLOBAL_META_SECTION = "global";
    public static final String USER_META_SECTION = "user";
    public static final String CLIENT_META_SECTION = "client";

    public static final String UI_COMMAND_LINE = "iniui";
    public static final String SYSTEM_COMMAND_LINE = "iniwfclient";
    public static final String GLOBAL_COMMAND_LINE = "inimodule";
    public static final String USER_COMMAND_LINE = "iniappsrv";
    public static final String CLIENT_COMMAND_LINE = "iniclient";

    /**
     * Same text as APPLICATION_SERVER_SECTION further down, so a comparison against either
     * constant matches the same section name ApplicationServers.
     */
    public static final String FORBIDDEN_SECTION = "ApplicationServers";

    /**
     * Parameter names that mix lower-case ones such as username, password and width with
     * mixed-case ones such as ShowStatusBar; each string is the exact text used for that
     * parameter.
     */
    public static final String PARAM_ENABLE_STATUSBAR = "ShowStatusBar";
    public static final String PARAM_ENABLE_SETTINGS_BUTTON = "ShowSettingsButton";
    public static final String PARAM_ICA_FILEBASE = "ICAFile";
    public static final String PARAM_EXTENDED_PARAM = "param";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_DOMAIN = "domain";
    public static final String PARAM_WIDTH = "width";
    public static final String PARAM_HEIGHT = "height";
    /**
     * ProxyDebug defaults to false.
     */
    public static final String PARAM_PROXY_DEBUG = "ProxyDebug";
    public static final boolean DEF_PROXY_DEBUG = false;
    public static final String PARAM_ICA_FILE_DEBUG = "ICAFileDebug";
    public static final String PARAM_KEYBOARD_DEBUG = "KeyboardDebug";
    public static final String PARAM_LAUNCHER = "launcher";
    public static final String PARAM_WORKDIR = "workdirectory";
    public static final String PARAM_START = "Start";
    public static final String PARAM_END = "End";
    public static final String PARAM_SESSION_SHARING_KEY = "SessionSharingKey";
    public static final String PARAM_LONG_COMMAND_LINE = "LongCommandLine";

    public static final String PARAM_PROGNEIGHBORHOOD_NAME = "NeighborhoodName";
    public static final String PARAM_GRIDPAINTER_TWO = "GridpainterTwo";
    public static final String PARAM_SPEEDSCREEN_BROWSER_ACCELERATION =
        "SpeedScreenBA";
    public static final String PARAM_SHIFT_CANCELS_CAPS = "ShiftCancelsCaps";
    public static final String PARAM_EUKS_ENABLE = "EUKSEnabled";
    public static final String PARAM_IME_ENABLE = "LocalIMEEnabled";
    public static final String PARAM_NUMLOCKCORRECTION_ENABLE =
        "NumLockCorrection";
    public static final String PARAM_SUPPORT_TS_EQUIVALENCY_ON_WINXP =
        "SupportTSEquivalencyOnWinXP";

    String PARAM_VIRTUAL_CHANNEL_SDK_SUPPORT =
        "PermitVirtualChannelSDK";

    // Session Reliability
    public static final String STR_SESSIONRELIABILITY_TTL = "SessionReliabilityTTL";

    /**
     * Default value 180 for the SessionReliabilityTTL key.
     */
    public static final int DEF_SESSIONRELIABILITY_TTL = 180;

    //
    // General strings
    //
    public static final String OFF_STRING = "Off";
    /**
     * Display strings On and Off, distinct from the ini spellings yes and no in INI_TRUE and
     * INI_FALSE further down, so the two pairs are not interchangeable.
     */
    public static final String ON_STRING = "On";
    public static final String NO_PRINTER_STRING = "(No Printers)";

    /**
     * WFClient is a section name, while the three Persistent keys have MIN_ and DEF_ values
     * declared just below.
     */
    public static final String CLIENT = "WFClient";
    public static final String DIMCACHEPATH = "PersistentCachePath";
    public static final String DIMCACHESIZE = "PersistentCacheSize";
    public static final String DIMMINBITMAP = "PersistentCacheMinBitmap";
    public static final String CHANNEL_MONITOR_DELAY = "ChannelMonitorDelay";

    /**
     * 1048576 is 1024 times 1024; the cache-size default is set to this minimum, so the default
     * already sits at the lowest bound.
     */
    public static final int MIN_DIMCACHESIZE = 1048576;
    public static final int DEF_DIMCACHESIZE = MIN_DIMCACHESIZE;
    /**
     * Bitmap default 8201 lies above its minimum 2057; no maximum is declared for either
     * persistent cache value.
     */
    public static final int MIN_DIMMINBITMAP = 2057;
    public static final int DEF_DIMMINBITMAP = 8201;
    public static final int DEF_CHANNEL_MONITOR_DELAY = 20;

    public static final String APPLICATION_SERVER_SECTION = "ApplicationServers";

    public static final String STR_CLIENT_PRINTER = "CPMAllowed";

    public static final String STR_GET_PROXY = "getPROXY";

    public static final String STR_VIRTUAL_DRIVER = "VirtualDriver";
    /**
     * Key UseLocalUserAndPassword, false by default, followed by its realm and
     * key-distribution-center keys.
     */
    public static final String STR_SSPI_ENABLED = "UseLocalUserAndPassword";
    public static final boolean DEF_SSPI_ENABLED = false;

    public static final String STR_SSPI_REALM = "SSPIRealm";
    public static final String STR_SSPI_KEYDIST =
        "SSPIKeyDistributionCenter";

    /**
     * TWIDragBoxType and its four values; the empty choice is stored as none, not the (none) used
     * for hotkeys.
     */
    public static final String STR_TWI_DRAGBOX_TYPE = "TWIDragBoxType";
    public static final String STR_TWI_DRAGBOX_OUTLINE = "outline";
    public static final String STR_TWI_DRAGBOX_SOLID= "solid";
    public static final String STR_TWI_DRAGBOX_EGGY = "eggy";
    public static final String STR_TWI_DRAGBOX_NULL= "none";

    /**
     * Key text TWIWSRTimeout differs from the constant name, so searches by key must use the
     * string; its default is 500.
     */
    public static final String STR_TWI_DANCING_BABY_TIMEOUT =
        "TWIWSRTimeout";
    public static final int DEF_TWI_DANCING_BABY_TIMEOUT = 500;

    /**
     * Both TWI switches default to false.
     */
    public static final String STR_TWI_MODE = "TWIMode";
    public static final boolean DEF_TWI_MODE = false;

    public static final String STR_TWI_DISABLE_SHARING =
        "TWIDisableSessionSharing";
    public static final boolean DEF_TWI_DISABLE_SHARING = false;


    public static final String STR_INPUT_DRIVERS = "InputDriver";

    public static final String OUTBUF_LENGTH = "OutBufLength";

    public static final String STR_PROTOCOL_SUPPORT = "ProtocolSupport";
    public static final String STR_MAXIMUM_COMPRESSION = "MaximumCompression";
    /**
     * Ini spellings yes and no for boolean values.
     */
    public static final String INI_TRUE= "yes";
    public static final String INI_FALSE= "no";

    public static final String STR_ADDVIRTUAL_DRIVER = "SDKVirtualDrivers";

    //***************************************
    // Hot-key properties
    //***************************************
    public static final String HOTKEY_BASE             = "Hotkey";
    public static final String HOTKEY_SHIFT_SUFFIX = "Shift";
    public static final String HOTKEY_CHAR_SUFFIX    = "Char";

    /**
     * Modifier values; HK_NONE, (none), also serves as the hotkey default through DEF_HOTKEY_NONE.
     */
    public static final String HK_SHIFT = "Shift";
    public static final String HK_CTRL = "Ctrl";
    public static final String HK_ALT = "Alt";
    public static final String HK_NONE = "(none)";

    public static final String HK_F1 = "F1";
    public static final String HK_F2 = "F2";
    public static final String HK_F3 = "F3";
    public static final String HK_F4 = "F4";
    public static final String HK_F5 = "F5";
    public static final String HK_F6 = "F6";
    public static final String HK_F7 = "F7";
    public static final String HK_F8 = "F8";
    public static final String HK_F9 = "F9";
    public static final String HK_F10 = "F10";
    public static final String HK_F11 = "F11";
    public static final String HK_F12 = "F12";
    /**
     * The function keys are capitalized while esc, tab, plus, minus and star are lower case; where
     * these values are compared by exact text, the spellings must match as declared.
     */
    public static final String HK_ESC = "esc";
    public static final String HK_TAB = "tab";
    public static final String HK_PLUS = "plus";
    public static final String HK_MINUS = "minus";
    public static final String HK_STAR = "star";

    public static final String DEF_HOTKEY_NONE = HK_NONE;

    /**
     * Each pair concatenates compile-time constants, so Java folds it into one literal; for
     * example, HOTKEYEISU_SHIFT becomes HotkeyEisuShift. These pairs spell Shift and Char directly
     * instead of using the suffix constants, so changing a suffix constant does not change them.
     */
    public static final String HOTKEYEISU_SHIFT      = HOTKEY_BASE+"EisuShift";
    public static final String HOTKEYEISU_CHAR       = HOTKEY_BASE+"EisuChar";

    public static final String HOTKEYALLKOUHO_SHIFT  = HOTKEY_BASE+"AllKouhoShift";
    public static final String HOTKEYALLKOUHO_CHAR   = HOTKEY_BASE+"AllKouhoChar";

    public static final String HOTKEYHANKAKU_SHIFT   = HOTKEY_BASE+"HankakuShift";
    public static final String HOTKEYHANKAKU_CHAR    = HOTKEY_BASE+"HankakuChar";

    public static final String HOTKEYHIRAGANA_SHIFT  = HOTKEY_BASE+"HiraganaShift";
    public static final String HOTKEYHIRAGANA_CHAR   = HOTKEY_BASE+"HiraganaChar";

    public static final String HOTKEYKANJIBANGO_SHIFT= HOTKEY_BASE+"KanjiBangoShift";
    public static final String HOTKEYKANJIBANGO_CHAR = HOTKEY_BASE+"KanjiBangoChar";

    public static final String HOTKEYKANJI_SHIFT     = HOTKEY_BASE+"KanjiShift";
    public static final String HOTKEYKANJI_CHAR      = HOTKEY_BASE+"KanjiChar";

    public static final String HOTKEYKATAKANA_SHIFT  = HOTKEY_BASE+"KatakanaShift";
    public static final String HOTKEYKATAKANA_CHAR   = HOTKEY_BASE+"KatakanaChar";

    public static final String HOTKEYMUHENKAN_SHIFT  = HOTKEY_BASE+"MuHenkanShift";
    public static final String HOTKEYMUHENKAN_CHAR   = HOTKEY_BASE+"MuHenkanChar";

    public static final String HOTKEYNEXTKOUHO_SHIFT = HOTKEY_BASE+"NextKouhoShift";
    public static final String HOTKEYNEXTKOUHO_CHAR  = HOTKEY_BASE+"NextKouhoChar";

    public static final String HOTKEYPREVKOUHO_SHIFT = HOTKEY_BASE+"PrevKouhoShift";
    public static final String HOTKEYPREVKOUHO_CHAR  = HOTKEY_BASE+"PrevKouhoChar";

    public static final String HOTKEYROMAJI_SHIFT    = HOTKEY_BASE+"RomajiShift";
    public static final String HOTKEYROMAJI_CHAR     = HOTKEY_BASE+"RomajiChar";


    /**
     * Drive keys named as prefixes; the home drive defaults to H and home auto-detection defaults
     * to true.
     */
    public static final String DRIVE_ENABLED_PREFIX    = "DriveEnabled";
    public static final String DRIVE_PATH_PREFIX= "DrivePath";
    public static final String DRIVE_READ_ACCESS_PREFIX= "DriveReadAccess";
    public static final String DRIVE_WRITE_ACCESS_PREFIX    = "DriveWriteAccess";
    public static final String DRIVE_REMOVABLE_PREFIX    = "DriveRemovable";
    public static final String STR_CDM_HOMEDRIVE  = "DriveMappingHomeDrive";
    public static final String DEF_CDM_HOMEDRIVE  = "H";
    public static final String STR_CDM_AUTODETECT_HOME  = "DriveMappingAutoDetectHome";
    public static final boolean DEF_CDM_AUTODETECT_HOME = true;
    public static final String CDM_PROMPT_ALWAYS  = "CDMPromptAlways";

    /**
     * Minimum and maximum are both 1, so 1 is the only value in range, and the default, set to the
     * minimum, is 1 as well.
     */
    public static final int MIN_DISK_CACHE_MB = 1;
    public static final int MAX_DISK_CACHE_MB = 1;
    public static final int DEF_DISK_CACHE_MB = MIN_DISK_CACHE_MB;

    public static final String ENABLE_READAHEAD = "EnableReadAhead";
    public static final String ENABLE_DIRECTORYCACHING = "EnableDirectoryCaching";
    public static final String ENABLE_ASYNCWRITES = "EnableAsyncWrites";
    public static final String MAXREADAHEADK = "MaxReadAheadK";

    /**
     * Read-ahead, directory caching and asynchronous writes all default to true, with a default of
     * 168 for MaxReadAheadK.
     */
    public static final boolean DEF_ENABLE_READAHEAD = true;
    public static final boolean DEF_ENABLE_DIRECTORYCACHING = true;
    public static final boolean DEF_ENABLE_ASYNCWRITES = true;
    public static final int DEF_MAXREADAHEADK = 168;

    /**
     * Section LocalClientPrinters and its key names; the four UpdDriver values follow.
     */
    public static final String PRINTER_ENABLED = "Enabled";
    public static final String PRINTER_SECTION = "LocalClientPrinters";
    public static final String PRINTER_OPTIONS = "Options";
    public static final String PRINTER_FIELDS = "Fields";
    public static final String PRINTER_DRIVER = "Driver";
    public static final String PRINTER_UPD_DRIVER = "UpdDriver";
    public static final String PRINTER_COMMENT = "Comment";
    public static final String PRINTER_PORT = "Port";
    public static final String PRINTER_DESCRIPTION = "Description";

    /**
     * None here shares its text with ENCNONE and STR_PROXY_TYPE_NONE.
     */
    public static final String PRINTER_UPD_DRIVER_NONE = "None";
    public static final String PRINTER_UPD_DRIVER_PCL4 = "PCL4";
    public static final String PRINTER_UPD_DRIVER_PCL5C = "PCL5c";
    public static final String PRINTER_UPD_DRIVER_PS = "PS";

    /**
     * These defaults are parenthesized labels, (User Profile), (Server Default) and (Default),
     * rather than plain names.
     */
    public static final String KEYBOARD_LAYOUT = "KeyboardLayout";
    public static final String USER_KEYBOARD_LAYOUT = "(User Profile)";
    public static final String DEF_KEYBOARD_LAYOUT = "(Server Default)";

    public static final String KEYBOARD_TYPE = "KeyboardType";
    public static final String DEF_KEYBOARD_TYPE = "(Default)";

    /**
     * DEF_TD and DEF_VD_THINWIRE point at other constants, so they resolve to TCP/IP and
     * Thinwire3.0.
     */
    public static final String WINSTATIONDRIVER = "WinStationDriver";
    public static final String DEF_WD = "ICA 3.0";

    public static final String TD_TCPIP = "TCP/IP";
    public static final String DEF_TD = TD_TCPIP;

    public static final String VIRTUALDRIVER_THINW30 = "Thinwire3.0";
    public static final String DEF_VD_THINWIRE = VIRTUALDRIVER_THINW30;
    /**
     * Virtual driver names; DEF_VD_LICENSE and DEF_VD_LIC hold distinct values, License and CFLIC,
     * despite their similar names.
     */
    public static final String DEF_VD_TWI = "TWI";
    public static final String DEF_VD_SSPI = "SSPI";
    public static final String DEF_VD_PRINTER = "ClientPrinter";
    public static final String DEF_VD_AUDIO = "Audio";
    public static final String DEF_VD_CLIPBOARD= "Clipboard";
    public static final String DEF_VD_LICENSE= "License";
    public static final String DEF_VD_SPDBRWSE= "SpeedBrowse";
    public static final String DEF_VD_XMCG = "XMCG";
    public static final String DEF_VD_CDM = "CDM";
    public static final String DEF_VD_COM = "COM";
    public static final String DEF_VD_LIC = "CFLIC";
    public static final String DEF_VD_LYGA = "LYGAPRO";
    public static final String DEF_VD_CFCSP1 = "CFCSP1";
    public static final String DEF_VD_ZLC   = "ZLC";
    public static final String DEF_VD_ZLFONT  = "ZLFont";
    public static final String DEF_VD_CTL   = "CTL";

    /**
     * Start and end defaults are both Manual, the same text as SE_MANUAL below but declared as
     * separate literals, so changing one does not change the others.
     */
    public static final String DEF_START = "Manual";
    public static final String DEF_END = "Manual";

    public static final String STR_THINIMAGE_BANDTHRESH = "SpeedScreenIAThreshold";
    /**
     * Default threshold 128 for SpeedScreenIAThreshold.
     */
    public static final int DEF_THINIMAGE_BANDTHRESH = 128;

    public static final String HTTP_BROWSING = "HTTPonTCP";
    /**
     * The single-character value ! is kept as its own constant beside the HTTPonTCP key.
     */
    public static final String HTTP_BROWSING_SKIP_BROWSE = "!";
    public static final String HTTP_COOKIE = "HttpCookie";

    public static final String ZLC_MODE   = "ZLKeyboardMode";
    /**
     * The keyboard default 0 equals ZL_DISABLE and the mouse default 2 equals ZL_AUTO, but both
     * are literals, so changing a ZL_ value does not move the defaults.
     */
    public static final int DEF_ZLC_MODE = 0;
    public static final String ZLMOUSE_MODE = "ZLMouseMode";
    public static final int DEF_ZLMOUSE_MODE = 2;
    public static final int ZL_DISABLE = 0;
    public static final int ZL_ENABLE  = 1;
    public static final int ZL_AUTO    = 2;
    public static final String ZL_HI_LIMIT = "ZLMouseHiLimit";
    public static final String ZL_LOW_LIMIT = "ZLMouseLowLimit";
    /**
     * The default high limit 250 sits above the default low limit 150.
     */
    public static final int DEF_ZL_HI_LIMIT = 250;
    public static final int DEF_ZL_LOW_LIMIT = 150;

    public static final String SE_AUTO = "Auto";
    public static final String SE_TERMINATE = "Terminate";
    public static final String SE_MANUAL = "Manual";

    public static final String AUTOLOGONALLOWED = "AutoLogonAllowed";
    public static final boolean DEF_AUTOLOGONALLOWED = false;
    /**
     * Encryption level values; the four RC5 entries differ only in their numeric suffix, 0, 40, 56
     * or 128.
     */
    public static final String ENCNONE = "None";
    public static final String ENCBASIC= "Basic";
    public static final String ENCRC5_0= "EncRC5-0";
    public static final String ENCRC5_40= "EncRC5-40";
    public static final String ENCRC5_56= "EncRC5-56";
    public static final String ENCRC5_128= "EncRC5-128";

    public static final String DEF_PD_FRAME = "RFrame";
    public static final String DEF_PD_ENCRYPT = "Encrypt";

    /**
     * UseHostname is the key for DEF_USE_HOSTNAME, declared far above with default true; 80 and
     * 1080 are the standard ports for HTTP and SOCKS.
     */
    public static final String USE_HOSTNAME = "UseHostname";
    public static final int DEFAULT_TUNNEL_PORT = 80;
    public static final int DEFAULT_SOCKS_PORT = 1080;
}
