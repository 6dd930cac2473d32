/*
 * Mutable holder for one cookie name and value, which HttpHelper joins as name=value into the
 * Cookie header; either field may stay null when built with the shorter constructors.
 */
package com.pelvaro.client.httputilities;

/**
 * Used to store name/value pairs of cookies.
 * 
 */

public class CookieKeyValuePair {
	private String m_name;
	private String m_value;

	public CookieKeyValuePair(String name) {
		m_name = name;
	}

	public CookieKeyValuePair(String name, String value) {
		m_name = name;
		m_value = value;
	}

	public CookieKeyValuePair() {
	}

	public String getValue() {
		return m_value;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public void setValue(String value) {
		m_value = value;
	}
}
