package com.pelvaro.client.module;

// A CanLoad that can say why its module cannot be loaded.
public abstract class DetailedCanLoad extends BaseCanLoad {

	/**
	 * @return the reason isLoadable returned false, or null if none is known.
	 */
	public abstract String getReasonForFailure();
}
