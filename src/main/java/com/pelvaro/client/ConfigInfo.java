package com.pelvaro.client;

/**
 * Provides information on the configuration of the Engine, such as the
 * product ID and build date.
 */
public class ConfigInfo {

	/**
	 * Product ID reported by the Android client.
	 */
	private static int ANDROID_CLIENT_PRODUCT_ID = 84;
	/**
	 * Fixed text that nothing in this class changes; callers receive it unparsed.
	 */
	private static String Build_Date_Time = "04/06/2009:17:02:47";

	public static String getBuildDateTime() {
		return Build_Date_Time;
	}

	public static int getClientProductID() {
		return ANDROID_CLIENT_PRODUCT_ID;
	}
}
