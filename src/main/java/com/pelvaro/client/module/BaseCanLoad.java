package com.pelvaro.client.module;

import com.pelvaro.client.icaprofile.ReadableICAProfile;

public abstract class BaseCanLoad {
	/**
	 * @return true if the module is safe to use.
	 */
	public boolean isLoadable() {
		return true;
	}

	/**
	 * @return true if the module should be loaded.
	 */
	public boolean shouldLoad(final ReadableICAProfile icaProfile) {
		return true;
	}
}
