/*
 * Module parameters for protocol drivers, with an added fixed protocol class that
 * ProtocolDriver.getProtocolClass returns.
 */
package com.pelvaro.client.module.pd;

import com.pelvaro.client.module.ModuleParameters;

public class ProtocolDriverParameters extends ModuleParameters
	{
	public final int protocolClass;

	public ProtocolDriverParameters(String displayName, int minVersion, int maxVersion, String hostName, int protocolClass)
		{
		super(displayName, 4, minVersion, maxVersion, null, hostName, null, 0, 1);
		this.protocolClass = protocolClass;
		}
	}
