package com.pelvaro.client.module.vd;

import com.pelvaro.client.session.AppLaunchCallback;

public interface AppLauncher {
	/*
	 * Priority levels for the application launching mechanism, used to pick
	 * only one channel to be enabled for launching.
	 */
	public static final int APPLAUNCH_PRIORITY_TWI = 0;
	public static final int APPLAUNCH_PRIORITY_CVC = 1;

	public boolean launchApp(String appName, String appParms, AppLaunchCallback callback);

	/**
	 * Reports one of the APPLAUNCH_PRIORITY constants, so only one launcher channel gets enabled.
	 */
	public int getAppLauncherPriority();

}
