package com.pelvaro.client.module;

import com.pelvaro.client.Util;
import com.pelvaro.client.icaprofile.ReadableICAProfile;

import java.net.URL;

/** This is a UserInterface class that provides an implementation of the
 * UserInterface interface.  This is meant to be a collection of routines that 
 * are required by some other part of the client but are likely to be dependent
 * upon the runtime environment, e.g. Operating System or Java VM 
 */
public class UIModule extends UserInterface {

	private final static int MODULE_VERSIONH_CLIENT_INFO = 5;

	private final static ModuleParameters UI_MODULE_PARAMETERS =
		new ModuleParameters(
			"User Interface",			// module name
			0,							// module complexity level
			1,							// module major version
			MODULE_VERSIONH_CLIENT_INFO,// module middle version
			null,
			null,
			null,
			0,
			1							// module priority
			); 
	
	public UIModule(final ReadableICAProfile profile) {
		super(UI_MODULE_PARAMETERS);
	}


	@Override
	public String getClientDirectory() {
	    URL cb = Util.getCodeBase();
	    return cb != null ? cb.getFile() : null;
	}

	@Override
	public boolean isSoundEnabled(){
		return true;
	}

}
