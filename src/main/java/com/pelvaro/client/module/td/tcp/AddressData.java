/*
 * Holds host and port pairs split from three "host:port" strings, for the plain, SSL and CGP
 * endpoints. Each split is made at the last colon, and a missing or non-numeric port becomes 0,
 * while the CGP string has fallbacks of its own.
 */
package com.pelvaro.client.module.td.tcp;

public class AddressData {

	public final String address;
	public final int    port;
	public final String sslAddress;
	public final int    sslPort;
	public final String cgpAddress;
	public final int    cgpPort;

	/**
	 * address and sslAddress must not be null. A trailing colon, as in "host:", keeps "host:" as
	 * the address with port 0.
	 */
	public AddressData(String address, String sslAddress, String cgpAddress) {
		this.address  = parseAddress(address);
		this.port     = parsePort(address);
		this.sslAddress = parseAddress(sslAddress);
		this.sslPort    = parsePort(sslAddress);
		if (cgpAddress == null) {
			this.cgpAddress = null;
			cgpPort         = 0;
		} else if (cgpAddress.indexOf(':') == -1) {
			// With no colon and no dot, the text is read as a port on the plain host, so "2600"
			// gives 2600 and "x" keeps 2598.
			if (cgpAddress.indexOf('.') == -1) {
				this.cgpAddress = this.address;
				int port = 2598;
				try {
					port = Integer.parseInt(cgpAddress);
				} catch (NumberFormatException ignored) {
					// Use the default port
				}
				cgpPort = port;
			} else {
				this.cgpAddress = cgpAddress;
				cgpPort         = 2598;
			}
		} else {
			this.cgpAddress = parseAddress(cgpAddress);
			this.cgpPort    = parsePort(cgpAddress);
		}
	}

	private static int parsePort(String addressAndPort) {
		int colonPos = addressAndPort.lastIndexOf(':');
		if (colonPos >= 0 && colonPos < addressAndPort.length() - 1) {
			String portStr = addressAndPort.substring(colonPos+1);
			try {
				return Integer.parseInt(portStr);
			} catch (NumberFormatException ignored) {
				// Invalid port string
			}
		}
		return 0;
	}

	private static String parseAddress(String addressAndPort) {
		int colonPos = addressAndPort.lastIndexOf(':');
		if (colonPos >= 0 && colonPos < addressAndPort.length() - 1) {
			return addressAndPort.substring(0, colonPos);
		}
		return addressAndPort;
	}
}
