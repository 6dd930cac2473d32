/*
 * Reads the versionName of the installed com.pelvaro.Receiver package into a static string, or
 * "1.0" if absent. The field is null until initialize runs.
 */
package com.pelvaro.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VERSION {
   public static String CR_VERSION_STRING = null;
   public static void initialize(Context context) {
      try {
         PackageInfo pi = context.getPackageManager().getPackageInfo("com.pelvaro.Receiver", 0);
         CR_VERSION_STRING = pi.versionName;
      } catch (PackageManager.NameNotFoundException e) {
         CR_VERSION_STRING = "1.0";
      }
   }
}
