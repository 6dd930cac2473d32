package com.pelvaro.client.profilemanager.profileproxy;

/**
 * Read-only view of a connection profile, backed either by a database row or by a parsed launch
 * URI. Integer settings are codes passed through unchanged from the backing source. String getters
 * may return null where the source holds no such value; the URI-backed form does this for the
 * cache file name and the profile name. refresh() does nothing for sources that cannot be
 * reloaded.
 */
public interface ProfileProxy
{
    /**
     * Return whether the screen should be kept on
     * @return True if the screen is to be kept on
     */
    boolean isKeepScreenOn();

    /**
     * Return desired session resolution
     * @return The session resolution setting
     */
    int getSessionResolution();

    /**
     * Return whether extended keyboard is enabled
     * @return True if the extended keyboard is enabled
     */
    boolean isExtendedKeyboardEnabled();

    /**
     * Return keyboard map that should be used for extended keyboard
     * @return The keyboard map setting
     */
    int getExtendedKeyboardMap();

    /**
     * Return SD card access level setting
     *  @return The SD card access level
     */
    int getSDCardAccessLevel();

    /**
     * Return screen orientation setting
     *  @return The screen orientation setting
     */
    int getScreenOrientation();

    /**
     * Return whether start centered is set, for start position
     *  @return True if start centered is required and false if not required
     */
    boolean isStartCentered();
    /**
     * Return the name of the application cache file
     * @return The name of the applist cache file
     */
    String getApplistCacheFileName();

    /**
     * Return the address of the backend host
     * @return the address of the backend host
     */
    String getAddress();
    
    /**
     * Return the desired access gateway authentication mode
     * @return The access gateway authentication mode
     */
    int getAgAuthMode();
    
    /**
     * Return the desired access gateway type
     * @return The access gateway type
     */
    int getAgType();
    
    /**
     * Return the domain name
     * @return The domain name
     */
    String getDomain();
    
    /**
     * Return the profile name
     * @return The profile name
     */
    String getProfileName();
    
    /**
     * Whether it is safe to read applist of this profile
     * @return true if safe, otherwise false
     */
    boolean isSafeToReadApplist();
    
    /**
     * Return the user name
     * @return The user name
     */
    String getUsername();
    
    /**
     * Whether an access gateway is being used for this profile
     * @return true if an access gateway is being used, otherwise false
     */
    boolean isUsingAccessGateway();

	/**
	 * Whether Ask before exiting option has been set
	 * @return true if option set, else false
	 */
	boolean bAskBeforeExiting();

	/**
	 * Return the desired initial zoom
	 * @return initial zoom
	 */
	int getInitialZoom();

    /**
     * Reload the profile data from its source, if it has one
     */
    void refresh();
}
