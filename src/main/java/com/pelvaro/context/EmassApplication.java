/*
 * Stores the running Application in a static field during onCreate; getInstance returns null until
 * onCreate has run.
 */
package com.pelvaro.context;

import android.app.Application;
import android.util.Log;

public class EmassApplication extends Application {
	private static EmassApplication instance;


	public void onCreate(){
		super.onCreate();
		instance = this;
		Log.i("app", instance + "");
	}
	public static EmassApplication getInstance(){
		return instance;
	}
}
