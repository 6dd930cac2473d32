/*
 * Holds a URL-encoded user name, domain, RSA passcode and domain password, and builds the form
 * login body for each gateway type. Each case sizes a char array to the exact sum of field names
 * and values, then copies them with strCopy, using each returned offset as the start of the next
 * copy. setTokenCode replaces the passcode for a retry. swapPrimaryAndSecondaryFields exchanges
 * passcode and password, so the fields each value lands in are reversed on the next build.
 */
package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AgRsaDomainAuthnData extends AgAuthnData{
	private String m_domain;
	private String m_userName;
	private String m_rsaPasscode;
	private String m_password;

	/**
	 * All four inputs are URL-encoded up front so they can be placed between '&' separators as-is;
	 * the domain is only sent to the advanced gateway.
	 */
	public AgRsaDomainAuthnData(String userName, char[] rsaPasscode, char[] password, String domain) {
		try {
			m_domain = URLEncoder.encode(domain, "UTF-8");
			m_userName = URLEncoder.encode(userName, "UTF-8");
			m_rsaPasscode = URLEncoder.encode(new String(rsaPasscode), "UTF-8");
			m_password = URLEncoder.encode(new String(password), "UTF-8");	
		} catch (UnsupportedEncodingException e) {
			m_domain = "";
			m_userName = "";
			m_rsaPasscode = "";
			m_password = "";
			e.printStackTrace();
		}
	}

	@Override
	public char[] getHttpLoginString(AccessGatewaySupport.AgType agType) {
		char[] httpLoginString = null;
		int strCopyHelper = 0;

		switch (agType) {
			case GATEWAY_TYPE_STANDARD:
				// The standard form puts the passcode in password and the domain password in
				// secondary_password. For example, user 'bob', passcode '123456' and password 'pw'
				// give 28 + 3 + 10 + 6 + 20 + 2 + 15 = 84 chars.
				httpLoginString = new char["LoginType=Explicit&username=".length() + m_userName.length()
											+ "&password=".length() + m_rsaPasscode.length()
											+ "&secondary_password=".length() + m_password.length()
											+ "&bgLogin=Log+On".length()];
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "LoginType=Explicit&username=", strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_userName.toCharArray(), strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&password=", strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode, strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&secondary_password=", strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_password, strCopyHelper);				
				AccessGatewaySupport.strCopy(httpLoginString, "&bgLogin=Log+On", strCopyHelper);
				
				break;
			case GATEWAY_TYPE_ADVANCED:
				// The advanced form sends the passcode twice, in both the RADIUS and SecurID
				// fields, so its length is counted twice in the sum and copied twice below.
				httpLoginString = new char["&ctl07%24PRIMARY_USERNAME=".length() + m_userName.length()
										+ "&ctl07%24PRIMARY_PASSWORD=".length() + m_password.length()
										+ "&ctl07%24PRIMARY_DOMAIN=".length() + m_domain.length()
										+ "&ctl07%24RADIUS_2=".length() + m_rsaPasscode.length()
										+ "&ctl07%24SECURID_PASSCODE=".length() + m_rsaPasscode.length()];
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24PRIMARY_USERNAME=", strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_userName, strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24PRIMARY_PASSWORD=", strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_password, strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24PRIMARY_DOMAIN=", strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_domain, strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24RADIUS_2=", strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode, strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24SECURID_PASSCODE=", strCopyHelper);
				AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode, strCopyHelper);
				break;
			case GATEWAY_TYPE_ENTERPRISE:
				// The enterprise form puts the passcode in passwd and the domain password in
				// passwd1, matching the standard case's primary and secondary order.
				httpLoginString = new char["login=".length() + m_userName.length()
										+ "&passwd=".length() + m_password.length()
										+ "&passwd1=".length() + m_rsaPasscode.length()];
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "login=", strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_userName, strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&passwd=", strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode, strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&passwd1=", strCopyHelper);
				AccessGatewaySupport.strCopy(httpLoginString, m_password, strCopyHelper);
				break;
			default:
				break;
		}

		return httpLoginString;
	}

	/**
	 * Stored without URL-encoding; it replaces the value that goes into the passcode fields on the
	 * next build.
	 */
	public void setTokenCode(String nextTokenCode) {
		m_rsaPasscode = nextTokenCode;
	}
	
	/**
	 * After one call, the standard and enterprise bodies put the password in the primary field and
	 * the passcode in the secondary one. The advanced body then sends the password in both RSA
	 * fields and the passcode as PRIMARY_PASSWORD. A second call restores the original layout.
	 */
	public void swapPrimaryAndSecondaryFields(){
		String temp = m_rsaPasscode;
		m_rsaPasscode = m_password;
		m_password = temp;
	}
}
