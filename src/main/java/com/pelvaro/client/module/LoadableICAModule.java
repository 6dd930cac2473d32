package com.pelvaro.client.module;

import com.pelvaro.client.icaprofile.ReadableICAProfile;

public abstract class LoadableICAModule extends ICAModule {
	protected LoadableICAModule(final ModuleParameters params) {
		super(params);
	}
	
  /**
   * Attempts to initialize this module.
   *
   * @throws ModuleException if the initialization did not succeed
   */
  public abstract void initialize(final ReadableICAProfile icaProfile) throws ModuleException;
}
