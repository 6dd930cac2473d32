/*
 * Immutable record pairing a driver name with its archive name and a hasCanLoad flag.
 */
package com.pelvaro.client.session;

class DriverLoadingInfo
{
	final String driverName;
	final String archiveName;
	final boolean hasCanLoad;
	
	public DriverLoadingInfo(String driverName, String archiveName, boolean hasCanLoad) {
		this.driverName = driverName;
		this.archiveName = archiveName;
		this.hasCanLoad = hasCanLoad;
	}
}
