package com.pelvaro.client;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Holds the client name of this device, derived from its Android ID.
 */
public final class ClientName {
	/**
	 * Created lazily on the first getInstance() call, and every caller shares this one object.
	 */
	private static ClientName m_clientNameInstance = null;
	private String m_clientName;

	public static ClientName getInstance() {
		if (m_clientNameInstance == null)
			m_clientNameInstance = new ClientName();
		return m_clientNameInstance;
	}

	/**
	 * Builds the client name from the Android ID; falls back to a fixed name
	 * when no ID is available (e.g. on an emulator).
	 **/
	public void initialize(ContentResolver resolver) {
		// getString yields null when no ID is set, which selects the fixed name below.
		String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);

		if(androidId == null){
			 m_clientName = "android-emulator";
		}else{
			m_clientName = "roid" + androidId;
		}
	}

	private ClientName() {
	}

	/**
	 * Null until initialize() has run.
	 */
	public String getClientName() {
		return m_clientName;
	}
}
