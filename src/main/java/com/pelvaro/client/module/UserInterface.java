package com.pelvaro.client.module;

/** The UserInterface class is an abstract class that defines an
* interface for utility functions that are otherwise dependent
* on the runtime environment such as the directory
* that the client is currently running in
*/
public abstract class UserInterface
	extends ICAModule {


	protected UserInterface(final ModuleParameters moduleParameters){
		super(moduleParameters);
	}
	public abstract String getClientDirectory();
	public abstract boolean isSoundEnabled();
}
