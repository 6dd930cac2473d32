package com.pelvaro.client.module;

import com.pelvaro.client.ConfigInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The ModuleParameters class is used to pass parameters to the constructor when
 * creating an ICAModule
 */
public class ModuleParameters {
	/**
	 * The name of this module.
	 */
	public final String displayName;

	/**
	 * The class of this module.
	 */
	public final int moduleClass;

	/**
	 * The minimum module version supported by this module.
	 */
	public final int minVersion;

	/**
	 * The maximum module version supported by this module.
	 */
	public final int maxVersion;

	/**
	 * The name of the module.
	 */
	public final String moduleName;

	/**
	 * The name of the host module to this module.
	 */
	public final String hostModuleName;

	/**
	 * The date/time of this module.
	 */
	public final Date moduleDate;

	/**
	 * The size of the module.
	 */
	public final int moduleSize;

	/**
	 * The character encoding of the module.
	 */
	public final int charEncoding;

	/**
	 * Creates a module parameter instance.
	 * 
	 * @param displayName
	 *            the module's display name
	 * @param moduleClass
	 *            the class of the module
	 * @param minVersion
	 *            the minimum module version supported by this module
	 * @param maxVersion
	 *            the maximum module version supported by this module
	 * @param moduleName
	 *            the name of the module
	 * @param hostModuleName
	 *            the name of the host module
	 * @param moduleDate
	 *            the date / time of this module, or null for the default date
	 * @param moduleSize
	 *            the size of the module
	 * @param charEncoding
	 *            the character encoding of the module
	 */
	public ModuleParameters(String displayName, int moduleClass, int minVersion,
			int maxVersion, String moduleName, String hostModuleName,
			Date moduleDate, int moduleSize, int charEncoding) {
		this.displayName = displayName;
		this.moduleClass = moduleClass;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
		this.moduleName = moduleName;
		this.hostModuleName = hostModuleName;
		// A null date is replaced here, so moduleDate is never null.
		this.moduleDate = (moduleDate == null) ? getDefaultModuleDate()
				: moduleDate;
		this.moduleSize = moduleSize;
		this.charEncoding = charEncoding;
	}

	/**
	 * Determines and returns the default module date. It is determined by
	 * parsing the build date/time, and if that doesn't work by creating a date
	 * from "now".
	 * 
	 * @return the default date/time of a module
	 */
	private static Date getDefaultModuleDate() {
		// An empty or unparsable build date falls back to the current time, so repeated calls can
		// return different dates.
		String date_time = ConfigInfo.getBuildDateTime();
		if ((date_time.length() != 0)) {
			try {
				// SimpleDateFormat is not thread-safe, so a new one is made per call. It is
				// lenient by default, so out-of-range fields roll over instead of failing.
				SimpleDateFormat format = new SimpleDateFormat(
						"MM/dd/yyyy:HH:mm:ss");
				return format.parse(date_time);
			} catch (ParseException e) {
				// fall through to "now"
			}
		}
		// fall-back to "now"
		return new Date();
	}
}
