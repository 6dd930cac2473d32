/*
 * Holds a URL-encoded RSA user name and passcode and turns them into the form-encoded login body
 * that the requested gateway type expects. The constructor encodes both values once, so
 * getHttpLoginString only measures and concatenates them. setTokenCode and setIsUsingSecurIdString
 * change the passcode and the advanced-gateway field choice before a later call builds the body
 * again. Each body is built in a char array sized exactly to the sum of its pieces.
 */
package com.pelvaro.client.accessgateway.authentication;

import android.util.Log;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AgRsaAuthnData extends AgAuthnData {
	private String m_rsaUserName;
	private String m_rsaPasscode;
	/**
	 * Chooses between the SecurID passcode field and the RADIUS field for the advanced gateway; it
	 * is false until setIsUsingSecurIdString is called.
	 */
	private boolean m_bUsingSecurIdPasscodeString;

	public AgRsaAuthnData(String rsaUserName, char[] rsaPasscode) {
		try {
			// URL-encoding here lets the builders copy values verbatim: a space becomes '+' and
			// '&' becomes %26, so a value cannot split the form body.
			m_rsaUserName = URLEncoder.encode(rsaUserName, "UTF-8");
			m_rsaPasscode = URLEncoder.encode(new String(rsaPasscode), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			m_rsaUserName = "";
			m_rsaPasscode = "";
			e.printStackTrace();
		}
	}

	// For a standard gateway returns "LoginType=Explicit&username=<rsaUserName>&password=<rsaPasscode>&bgLogin=Log+On"
	@Override
	public char[] getHttpLoginString(AccessGatewaySupport.AgType agType) {
		// Stays null for any gateway type the switch does not handle, and that null is returned to
		// the caller.
		char[] httpLoginString = null;
		int strCopyHelper = 0;

		switch (agType) {
			case GATEWAY_TYPE_STANDARD:
				// The array is sized exactly. For example, user 'bob' and passcode '123456' give
				// 28 + 3 + 10 + 6 + 15 = 62 chars. Each strCopy result is used as the offset for
				// the next piece, so pieces must be copied in the same order they are summed.
				httpLoginString = new char["LoginType=Explicit&username=".length() + m_rsaUserName.length()
											+ "&password=".length() + m_rsaPasscode.length()
											+ "&bgLogin=Log+On".length()];
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "LoginType=Explicit&username=".toCharArray(), strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_rsaUserName.toCharArray(), strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&password=".toCharArray(), strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode, strCopyHelper);
				AccessGatewaySupport.strCopy(httpLoginString, "&bgLogin=Log+On".toCharArray(), strCopyHelper);
				break;
			case GATEWAY_TYPE_ADVANCED:
				// The passcode goes either into the SecurID passcode field or into the RADIUS field
				if (m_bUsingSecurIdPasscodeString) {
					httpLoginString = new char["&ctl07%24PRIMARY_USERNAME=".length() + m_rsaUserName.length()
						+ "&ctl07%24SECURID_PASSCODE=".length() + m_rsaPasscode.length()];
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24PRIMARY_USERNAME=".toCharArray(), strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_rsaUserName.toCharArray(), strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24SECURID_PASSCODE=".toCharArray(), strCopyHelper);
				AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode, strCopyHelper);
			} else {
				httpLoginString = new char["&ctl07%24PRIMARY_USERNAME=".length() + m_rsaUserName.length()
											+ "&ctl07%24RADIUS_2=".length() + m_rsaPasscode.length()];
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24PRIMARY_USERNAME=".toCharArray(), strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_rsaUserName.toCharArray(), strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24RADIUS_2=".toCharArray(), strCopyHelper);
				AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode, strCopyHelper);
				}

				break;
			case GATEWAY_TYPE_ENTERPRISE:
				// The enterprise form uses login/passwd with no trailing submit field; 'bob' and
				// '123456' give 6 + 3 + 8 + 6 = 23 chars.
				httpLoginString = new char["login=".length() + m_rsaUserName.length()
											+ "&passwd=".length() + m_rsaPasscode.length()];
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "login=".toCharArray(), strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, m_rsaUserName.toCharArray(), strCopyHelper);
				strCopyHelper = AccessGatewaySupport.strCopy(httpLoginString, "&passwd=".toCharArray(), strCopyHelper);
				AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode, strCopyHelper);
				break;
			default:
				break;
		}

		return httpLoginString;
	}

	/**
	 * Replaces the passcode used by the next getHttpLoginString call, for example with a next
	 * tokencode; the value is stored as given, without the constructor's URL-encoding.
	 */
	public void setTokenCode(String tokenCode) {
		m_rsaPasscode = tokenCode;
	}

	/**
	 * For an advanced gateway, this must be set before getHttpLoginString so the passcode lands in
	 * the SecurID field instead of the RADIUS field.
	 */
	public void setIsUsingSecurIdString(boolean bUsingString) {
		Log.v("setIsUsingSecurIdString", "busing = " + bUsingString);
		m_bUsingSecurIdPasscodeString = bUsingString;
	}

}
