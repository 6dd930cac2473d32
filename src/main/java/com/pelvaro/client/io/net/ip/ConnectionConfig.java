/*
 * Gathers every connection setting (proxy type and credentials, bypass list, SSL and CGP options)
 * from a ReadableICAProfile once, in the constructor, and then exposes them through getters. Each
 * value is read first from the profile's own properties and, when absent there, from the
 * "user"/"WFClient" section. The constructor's order matters: the debug flag is read first so
 * every later reader can log, the proxy type then decides which reader fills the host, port and
 * credential fields, and the bypass list and CGP settings are read whatever the type. After
 * construction only the CGP host/port can be replaced.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.Util;
import com.pelvaro.client.icaprofile.ReadableICAProfile;

/**
 * An extraction of all the configuration pertaining to setting up a connection.
 */
public final class ConnectionConfig {
    /**
     * Sentinel passed as the default for the profile-level port lookup, so a result equal to it
     * means "not set here, try the user section".
     */
    private static final int DEFAULT_RETURN_PORT = -1;
    /**
     * Sentinel default for the profile-level SOCKS version lookup; getProxyType treats it (and -1)
     * as "no SOCKS configured".
     */
    private static final int DEFAULT_RETURN_VERSION = -2;
    private static final int PROXYTYPE_AUTODETECT = 7;

    public static final int PROXYTYPE_AUTODETECT_SUN = 6;

    /**
     * High bit used to tag the three *__OLD types below, so the same SOCKS variant can be told
     * apart by where its settings came from; readProxySettings clears it before the type is
     * stored.
     */
    private static final int PROXYTYPE_EXTRAFLAG_OLDSTYLESOCKS = (1 << 31);

    public static final int PROXYTYPE_HTTP = 4;
    public static final int PROXYTYPE_NONE = 0;
    public static final int PROXYTYPE_SCRIPT = 5;
    public static final int PROXYTYPE_SOCKS_DETECT = 1;
    /**
     * Equals 1 | (1 << 31), the SOCKS_DETECT type marked as coming from the older ICASOCKS*
     * properties.
     */
    private static final int PROXYTYPE_SOCKS_DETECT__OLD = PROXYTYPE_SOCKS_DETECT
                                                           | (1 << 31);
    public static final int PROXYTYPE_SOCKS_V4 = 2;
    private static final int PROXYTYPE_SOCKS_V4__OLD = PROXYTYPE_SOCKS_V4
                                                       | (1 << 31);
    public static final int PROXYTYPE_SOCKS_V5 = 3;
    private static final int PROXYTYPE_SOCKS_V5__OLD = PROXYTYPE_SOCKS_V5
                                                       | (1 << 31);

    /** The proxy exception hosts. */
    private BypassProxyHosts proxyExceptions = null;

    /** The host and port of the configured SOCKS/HTTP proxy. */
    private HostPort proxyHostPort;

    /** The password credential to use with the SOCKS/HTTP proxy. */
    private String proxyPassword;

    /** The proxy PAC file URL */
    private String proxyScriptURL;

    /** The username credential to use with the SOCKS/HTTP proxy. */
    private String proxyUsername;

    /** Stores the type of proxy if any */
    private final int proxyType;

    /** CGP configurations */
    private HostPort cgpHostPort;
    /**
     * Set if either the profile or the user section enables CGPSecurityTicket.
     */
    private boolean cgpSecurityTicketEnabled;
    /**
     * Only true when both the profile and the user section allow PermitCGP (each defaults to
     * true).
     */
    private boolean cgpEnabled;
    /**
     * Read from SessionReliabilityTTL, defaulting to 180 when neither level sets it.
     */
    private int cgpTimeToLive;

    /** The SSL config */
    private final SSLConfig sslConfig;

    /**
     * Must be set before readProxySettings runs, since the readers print their findings when it is
     * true.
     */
    private boolean proxyDebug = false;

    private boolean enableNTLMonWindows98 = false;

    private boolean proxyUseFQDN = false;

    /**
     * For each boolean switch, a true value at either level turns it on.
     */
    public ConnectionConfig(ReadableICAProfile rip) {
        proxyDebug = rip.getBooleanProperty("ProxyDebug", false)
                     || rip.getBooleanProperty("user", "WFClient",
                         "ProxyDebug", false);

        enableNTLMonWindows98 = rip.getBooleanProperty(
                                    "EnableNTLMonWindows98", false)
                                || rip.getBooleanProperty("user", "WFClient",
                                    "EnableNTLMonWindows98", false);

        proxyUseFQDN = rip.getBooleanProperty("ProxyUseFQDN", false)
                       || rip.getBooleanProperty("user", "WFClient",
                           "ProxyUseFQDN", false);

        // Pushes the flag into the static ProxyDebug so code outside this class, such as
        // FindProxy, logs under the same switch.
        ProxyDebug.setProxyDebug(proxyDebug);

        // The stored type never carries the old-style high bit, and AUTODETECT (7) is replaced by
        // what autoDetectProxySettings returns, so the final field holds 0 to 5.
        proxyType = readProxySettings(rip);

        sslConfig = new SSLConfig(rip);

        readCGPSettings(rip);
    }

    public int getProxyType() {
        return proxyType;
    }

    public HostPort getProxyHostPort() {
        return proxyHostPort;
    }

    public HostPort getCgpHostPort() {
        return cgpHostPort;
    }

    /**
     * The only mutator; lets a caller replace the CGP endpoint chosen in readCGPSettings.
     */
    public void setCgpHostPort(HostPort hostport) {
        cgpHostPort = hostport;
    }

    public boolean isCgpSecurityTicketEnabled() {
        return cgpSecurityTicketEnabled;
    }

    public int getCgpTTL() {
        return cgpTimeToLive;
    }

    public boolean isCGPEnabled() {
        return cgpEnabled;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getProxyScriptURL() {
        return proxyScriptURL;
    }

    public BypassProxyHosts getExceptions() {
        return proxyExceptions;
    }

    public SSLConfig getSSLConfig() {
        return sslConfig;
    }

    public boolean isSSLEnabled() {
        return sslConfig.isEnabled();
    }

    public boolean enableNTLMonWindows98() {
        return enableNTLMonWindows98;
    }

    public boolean shouldProxyUseFQDN() {
        return proxyUseFQDN;
    }

    /**
     * Dispatches on the decoded type to the reader that fills proxyHostPort, credentials or the
     * script URL, then always reads the exclude list. For example, a profile with no ProxyType and
     * ICASOCKSProtocolVersion=5 yields SOCKS_V5__OLD; the bit is cleared to 3 and
     * readOldSOCKSSettings supplies the host and credentials. Type NONE matches no case, so those
     * fields stay null.
     */
    private int readProxySettings(ReadableICAProfile rip) {
        int proxyType = getProxyType(rip);

        switch (proxyType) {
        case PROXYTYPE_SOCKS_DETECT__OLD:
        case PROXYTYPE_SOCKS_V4__OLD:
        case PROXYTYPE_SOCKS_V5__OLD:
            // Lets strip the extra bit
            proxyType = proxyType & ~PROXYTYPE_EXTRAFLAG_OLDSTYLESOCKS;
            readOldSOCKSSettings(rip);
            break;

        case PROXYTYPE_SOCKS_DETECT:
        case PROXYTYPE_SOCKS_V4:
        case PROXYTYPE_SOCKS_V5:
            readSOCKSSettings(rip);
            break;

        case PROXYTYPE_HTTP:
            readHTTPSettings(rip);
            break;

        case PROXYTYPE_SCRIPT:
            readScriptSettings(rip);
            break;

        case PROXYTYPE_AUTODETECT:
            proxyType = autoDetectProxySettings();
            break;
        }

        readGeneralProxySettings(rip);
        return proxyType;
    }

    /**
     * Decodes the ProxyType string case-insensitively (Auto, Socks, SocksV4, SocksV5, Secure,
     * Script). A missing or unrecognised string falls through to the older SOCKS version number.
     */
    private int getProxyType(ReadableICAProfile rip) {
        String proxyTypeStr = rip.getStringProperty("ProxyType", null);
        if (proxyTypeStr == null) {
            proxyTypeStr = rip.getStringProperty("user", "WFClient",
                "ProxyType", null);
        }

        if (proxyDebug) {
            System.out.println("ProxyType read from the profile is "
                               + proxyTypeStr);
        }

        if (proxyTypeStr != null) {
            if (proxyTypeStr.equalsIgnoreCase("Auto")) {
                return PROXYTYPE_AUTODETECT;
            } else if (proxyTypeStr.equalsIgnoreCase("Socks")) {
                return PROXYTYPE_SOCKS_DETECT;
            } else if (proxyTypeStr.equalsIgnoreCase("SocksV4")) {
                return PROXYTYPE_SOCKS_V4;
            } else if (proxyTypeStr.equalsIgnoreCase("SocksV5")) {
                return PROXYTYPE_SOCKS_V5;
            } else if (proxyTypeStr.equalsIgnoreCase("Secure")) {
                return PROXYTYPE_HTTP;
            } else if (proxyTypeStr.equalsIgnoreCase("Script")) {
                return PROXYTYPE_SCRIPT;
            }
        }

        // The proxy type string was not found or was not right. Lets look for
        // older properties.
        int socksVers = rip.getIntProperty("ICASOCKSProtocolVersion", 10,
                DEFAULT_RETURN_VERSION);
        // Only when the profile-level lookup returned the sentinel is the user section tried, with
        // the same sentinel as default.
        if (socksVers == DEFAULT_RETURN_VERSION) {
            socksVers = rip.getIntProperty("user", "WFClient",
                "ICASOCKSProtocolVersion", 10, DEFAULT_RETURN_VERSION);
        }

        if (proxyDebug) {
            System.out.println("Socks Version = " + socksVers);
        }

        final int proxyType;
        // Both sentinels (-2 unset, -1 the port sentinel value) mean no proxy; 4 and 5 pick a
        // fixed version, and any other number, for example 0 or 6, asks for SOCKS auto-detection,
        // all tagged old-style.
        switch (socksVers) {
        case -2:
        case -1:
            proxyType = PROXYTYPE_NONE;
            break;

        case 4:
            proxyType = PROXYTYPE_SOCKS_V4__OLD;
            break;

        case 5:
            proxyType = PROXYTYPE_SOCKS_V5__OLD;
            break;

        default:
            proxyType = PROXYTYPE_SOCKS_DETECT__OLD;
            break;
        }
        return proxyType;
    }

    /**
     * Reads the older ICASOCKS* properties: username and password fall back to the user section
     * only when null, the host also when empty.
     */
    private void readOldSOCKSSettings(ReadableICAProfile rip) {
        proxyUsername = rip.getStringProperty("ICASOCKSrfc1929UserName", null);
        if (proxyUsername == null) {
            proxyUsername = rip.getStringProperty("user", "WFClient",
                "ICASOCKSrfc1929UserName", null);
        }

        proxyPassword = rip.getStringProperty("ICASOCKSrfc1929Password", null);
        if (proxyPassword == null) {
            proxyPassword = rip.getStringProperty("user", "WFClient",
                "ICASOCKSrfc1929Password", null);
        }

        if (proxyDebug) {
            System.out
            .println("readOldSOCKSSettings() >>>>>>  proxyUsername = "
                     + proxyUsername);
            System.out
            .println("readOldSOCKSSettings() >>>>>>  proxyPassword = "
                     + (proxyPassword == null ? "null" : "********"));
        }

        // The default proxy port for socks is 1080
        String proxyHostname = rip.getStringProperty("ICASOCKSProxyHost",
                                     null);
        if (Util.isEmpty(proxyHostname)) {
            proxyHostname = rip.getStringProperty("user", "WFClient",
                                                  "ICASOCKSProxyHost", null);
        }

        int port;
        // With no host, the port is fixed at 1080 without reading any port property, and the host
        // passed to HostPort may be null or empty.
        if (Util.isEmpty(proxyHostname)) {
            port = 1080;
        } else {
            port = rip.getIntProperty("ICASOCKSProxyPortNumber", 10,
                                      DEFAULT_RETURN_PORT);
            // The user-level lookup defaults to 1080, so an unset port at both levels ends as
            // 1080.
            if (port == DEFAULT_RETURN_PORT) {
                port = rip.getIntProperty("user", "WFClient",
                                          "ICASOCKSProxyPortNumber", 10, 1080);
            }
        }

        if (proxyDebug) {
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyHostname = "
                               + proxyHostname);
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyPort = "
                               + port);
            System.out
            .println("readOldSOCKSSettings() >>>>>>  proxyUsername = "
                     + proxyUsername);
            System.out
            .println("readOldSOCKSSettings() >>>>>>  proxyPassword = "
                     + (proxyPassword == null ? "null" : "********"));
        }

        // Unlike readProxyHost, this passes an extra false argument to HostPort.
        proxyHostPort = new HostPort(proxyHostname, port, false);
    }

    /**
     * Reads in SOCKS settings.
     *
     * @param rip The reader for the profile (of scalar properties).
     */
    private void readSOCKSSettings(ReadableICAProfile rip) {
        if (proxyDebug) {
            System.out.println("readSOCKSSettings() >>>>>> ");
        }

        // Passed to readProxyHost as the port for the proxy endpoint.
        final int defPort = 1080; // The default proxy port for socks is 1080

        readProxyHost(rip, defPort);

        readProxyUsernamePassword(rip);
    }

    private void readHTTPSettings(ReadableICAProfile rip) {
        if (proxyDebug) {
            System.out.println("readHTTPSettings() >>>>>> ");
        }

        // Same flow as readSOCKSSettings, differing only in this port.
        final int defPort = 80; // The default proxy port for secure is 80

        readProxyHost(rip, defPort);

        readProxyUsernamePassword(rip);
    }

    /**
     * Reads in the proxy properties common to both HTTP and
     * Socks proxies.
     *
     * @param rip The reader for the profile (of scalar properties).
     */
    private void readProxyHost(ReadableICAProfile rip, int defPort) {
        // The user-level fallback defaults to an empty string rather than null.
        String proxyHostname = rip.getStringProperty("ProxyHost", null);
        if (Util.isEmpty(proxyHostname)) {
            proxyHostname = rip.getStringProperty("user", "WFClient",
                                                  "ProxyHost", "");
        }

        if (proxyDebug) {
            System.out.println("readProxyHost() >>>>>>  proxyHostname = "
                               + proxyHostname);
            System.out.println("readProxyHost() >>>>>>  proxyPort = "
                               + defPort);
        }

        // The port is always defPort; no proxy port property is read on this path.
        proxyHostPort = new HostPort(proxyHostname, defPort);
    }

    /**
     * Each credential falls back to the user section only when the profile value is null, so an
     * empty profile value is kept as is.
     */
    private void readProxyUsernamePassword(ReadableICAProfile rip) {
        proxyUsername = rip.getStringProperty("ProxyUsername", null);
        if (proxyUsername == null) {
            proxyUsername = rip.getStringProperty("user", "WFClient",
                                                  "ProxyUsername", null);
        }

        proxyPassword = rip.getStringProperty("ProxyPassword", null);
        if (proxyPassword == null) {
            proxyPassword = rip.getStringProperty("user", "WFClient",
                                                  "ProxyPassword", null);
        }
    }

    /**
     * Reads in the general proxy properties that do not
     * depend on the value of {@link #proxyType}.
     *
     * @param rip The reader for the profile (of scalar properties).
     */
    private void readGeneralProxySettings(ReadableICAProfile rip) {
        // Runs for every proxy type, NONE included, so the exclude list is parsed whenever it is
        // set.
        String bypassList = rip.getStringProperty("ProxyExcludeList",
                                  null);
        if (bypassList == null) {
            bypassList = rip.getStringProperty("user", "WFClient",
                                               "ProxyExcludeList", null);
        }

        // An empty list leaves proxyExceptions null, which FindProxy treats as "bypass nothing".
        if (!Util.isEmpty(bypassList)) {
            setProxyExceptions(bypassList);
        }

        if (proxyDebug) {
            System.out
            .println("readGeneralProxySettings() >>>>>>  bypassList = "
                     + bypassList);
        }
    }

    private void readScriptSettings(ReadableICAProfile rip) {
        proxyScriptURL = rip.getStringProperty("ProxyAutoConfigURL", null);
        // Falls back to the user section when the profile URL is empty as well as null.
        if (Util.isEmpty(proxyScriptURL)) {
            proxyScriptURL = rip.getStringProperty("user", "WFClient",
                                                   "ProxyAutoConfigURL", null);
        }

        if (proxyDebug) {
            System.out
            .println("readScriptSettings() >>>>>>  proxyScriptURL = "
                     + proxyScriptURL);
        }
    }

    private int autoDetectProxySettings() {
        return PROXYTYPE_NONE;
    }

    /**
     * Parses bypassList into {@link #proxyExceptions}.
     *
     * @param bypassList The list of proxies that bypass the SOCKS server. Takes
     *            the same format as the registry entry.
     */
    private void setProxyExceptions(String bypassList) {
        this.proxyExceptions = new BypassProxyHosts(bypassList);
    }

    /**
     * Reads the CGP endpoint, its time-to-live, ticket flag and enable flag; called last in the
     * constructor.
     */
    private void readCGPSettings(ReadableICAProfile rip) {
        String cgpHost = rip.getStringProperty("CGPAddress", null);
        if (cgpHost == null) {
            cgpHost = rip.getStringProperty("user", "WFClient", "CGPAddress",
                                            "");
        }

        // The port is fixed at 2598; the host may be empty, which FindProxy reads as "no CGP host"
        // unless a security ticket is enabled.
        cgpHostPort = new HostPort(cgpHost, 2598);

        // The user-level setting (default 180) is the fallback for the profile value
        cgpTimeToLive = rip.getIntProperty("SessionReliabilityTTL", 10,
                rip.getIntProperty("user", "WFClient",
                                   "SessionReliabilityTTL", 10, 180));

        // A true profile value wins; only a false one consults the user section.
        cgpSecurityTicketEnabled = rip.getBooleanProperty("CGPSecurityTicket",
                                   false);
        if (!cgpSecurityTicketEnabled) {
            cgpSecurityTicketEnabled = rip.getBooleanProperty("user",
                                       "WFClient", "CGPSecurityTicket",
                                       false);
        }

        // A false profile value wins; only a true one consults the user section, so both must
        // allow CGP.
        cgpEnabled = rip.getBooleanProperty("PermitCGP", true);
        if (cgpEnabled) {
            cgpEnabled = rip.getBooleanProperty("user", "WFClient",
                    "PermitCGP", true);
        }
    }
}
