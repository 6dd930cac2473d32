package com.pelvaro.client.session;

/**
 * Names a virtual driver to load and whether the stack fails without it.
 */
public class DriverID
{
	public final String driverName;
	public final boolean essential;

	public DriverID(String driverName, boolean essential) {
		this.driverName = driverName;
		this.essential = essential;
	}
}
