package com.pelvaro.client.accessgateway;

import android.content.Context;
import android.content.res.Resources;

import com.tallenia.emass.R;

/**
 *  
 * Utility class that has routines used for Access Gateway Connections
 */
public class AccessGatewaySupport
{
	/*
	 * These constants are literals for encoding the host fields for the
	 * various Gateway platforms and Editions  that we support.
	 * There are two such sets of constants supported in this class, one
	 * for access edition and one for enterprise edition.
	 */
	public static final String AE_PRIM_DOMAIN = "&ctl07%24PRIMARY_DOMAIN=";
	public static final String AE_PRIM_UNAME = "&ctl07%24PRIMARY_USERNAME=";
	public static final String AE_PRIM_PASSWD = "&ctl07%24PRIMARY_PASSWORD=";

	public static final String AE_RADIUS2 = "&ctl07%24RADIUS_2=";
	public static final String AE_SECURID_PASSCODE = "&ctl07%24SECURID_PASSCODE=";
	public static final String AE_SECURID_STRING = "ctl07$SECURID_PASSCODE";
	public static final String EE_LOGIN = "login=";
	public static final String EE_PASSWD = "&passwd=";
	public static final String EE_PASSWD1 = "&passwd1=";

	public static final String AE_INPUT_NEW_PIN_AGAIN = "ctl07$inputNewPinAgain";
	public static final String AE_INPUT_NEW_PIN = "ctl07$inputNewPin";
	public static final String AE_INPUT_NEXT_TOKEN = "ctl07$inputNextToken";

	/**
	 * Each _SUBMIT literal is a form-body fragment ready to append, with "$" percent-encoded as
	 * "%24" in field names, while the matching _NAME literal is the same field name unencoded.
	 */
	public static final String AE_VAR_VIEWSTATE_SUBMIT = "&__VIEWSTATE=";
	public static final String AE_VAR_VIEWSTATE_NAME = "__VIEWSTATE";
	public static final String AE_VAR_EVENTVALIDATION_SUBMIT = "&__EVENTVALIDATION=";
	public static final String AE_VAR_EVENTVALIDATION_NAME = "__EVENTVALIDATION";
	public static final String AE_VAR_CTXVSC_SUBMIT = "&_CTXVSC=";
	public static final String AE_VAR_CTXVSC_NAME = "_CTXVSC";
	public static final String AE_VAR_CTXMAC_SUBMIT = "_CTXMAC=";
	public static final String AE_VAR_CTXMAC_NAME = "_CTXMAC";
	public static final String AE_VAR_CTXVS0_SUBMIT = "&_CTXVS0=";
	public static final String AE_VAR_CTXVS0_NAME = "_CTXVS0";

	public static final String AE_INPUT_NEW_PIN_SUBMIT = "&ctl07%24inputNewPin=";
	public static final String AE_INPUT_NEW_PIN_AGAIN_SUBMIT = "&ctl07%24inputNewPinAgain=";
	public static final String AE_INPUT_NEXT_TOKEN_SUBMIT = "&ctl07%24inputNextToken=";
	
	public static final String SE_LOGIN_STRING_PRE = "LoginType=Explicit&username=";
	public static final String SE_LOGIN_STRING_POST = "&bgLogin=Log+On";
	public static final String SE_LOGIN_STR_PASSWORD = "&password=";
	public static final String SE_LOGIN_STR_SECONDARY_PASSWORD = "&secondary_password=";

	public static final String SE_VAR_NEW_PIN = "pin";
	public static final String SE_VAR_VERIFY_NEW_PIN = "verify_pin";
	/**
	 * Filled by String.format with the new PIN and then its verification, in that order; the
	 * arguments go in as given, so any encoding must happen before formatting.
	 */
	public static final String SE_NEW_PIN_STRING_UNFORMATTED =
			"LoginType=Explicit&partial_authentication_cookie=&" +
			"pin=%s&" +
			"verify_pin=%s&" +
			"bgLogin=Log+On";

	public static final String SE_VAR_NEXT_TOKENCODE = "next_token";
	public static final String SE_VAR_VERIFY_NEXT_TOKENCODE = "verify_next_token";
	/**
	 * Same pattern as the PIN string: the first argument is the next tokencode, the second its
	 * verification.
	 */
	public static final String SE_NEXT_TOKENCODE_STRING_UNFORMATTED =
			"LoginType=Explicit&partial_authentication_cookie=&" +
			"next_token=%s&verify_next_token=%s&bgLogin=Log+On";


	/**
	 * The int constants mirror the enum constants one for one and in the same order; adding a
	 * value means updating the mapping routines in both directions.
	 */
	public enum AgType {GATEWAY_TYPE_STANDARD, GATEWAY_TYPE_ADVANCED, GATEWAY_TYPE_ENTERPRISE}
	public static final int GATEWAY_TYPE_STANDARD = 0;
	public static final int GATEWAY_TYPE_ADVANCED = 1;
	public static final int GATEWAY_TYPE_ENTERPRISE = 2;

	public enum AgAuthMode {GATEWAY_AUTH_TYPE_NONE, GATEWAY_AUTH_TYPE_DOMAIN,
		GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY, GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID}
	public static final int GATEWAY_AUTH_TYPE_NONE = 0;
	public static final int GATEWAY_AUTH_TYPE_DOMAIN = 1;
	public static final int GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY = 2;
	public static final int GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID = 3;

	/*
	 * Routines to map between the int defines and the enumerations
	 */
	public static int mapEnumToGatewayType(final AgType type)
	{
		int intType;

		// A null type throws NullPointerException at this switch; any non-null value maps, with
		// enterprise as the fallback, so this never returns an out-of-range int.
		switch(type)
		{
		case GATEWAY_TYPE_STANDARD:
			intType = GATEWAY_TYPE_STANDARD;
			break;
		case GATEWAY_TYPE_ADVANCED:
			intType = GATEWAY_TYPE_ADVANCED;
			break;
		case GATEWAY_TYPE_ENTERPRISE:
		default:
			intType = GATEWAY_TYPE_ENTERPRISE;
		}

		return intType;
	}

	public static int mapEnumToGatewayAuth(final AgAuthMode authType)
	{
		int intAuth;

		// A null authType throws NullPointerException here; the result is always in 0 to 3.
		switch(authType)
		{
		case GATEWAY_AUTH_TYPE_NONE:
			intAuth = GATEWAY_AUTH_TYPE_NONE;
			break;
		case GATEWAY_AUTH_TYPE_DOMAIN:
			intAuth = GATEWAY_AUTH_TYPE_DOMAIN;
			break;
		case GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY:
			intAuth = GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY;
			break;
		case GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID:
			intAuth = GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID;
			break;
		default:
			// Default to GATEWAY with NO AUTHENTICATION
			intAuth = GATEWAY_AUTH_TYPE_NONE;
		}

		return intAuth;
	}

	public static AgType mapGatewayTypeToEnum(final int type)
	throws IllegalArgumentException
	{
		AgType theEnumType;

		// Only 0, 1 and 2 are accepted; any other value throws rather than picking a fallback,
		// unlike the enum-to-int direction.
		switch(type)
		{
		case GATEWAY_TYPE_STANDARD:
			theEnumType = AgType.GATEWAY_TYPE_STANDARD;
			break;
		case GATEWAY_TYPE_ENTERPRISE:
			theEnumType = AgType.GATEWAY_TYPE_ENTERPRISE;
			break;
		case GATEWAY_TYPE_ADVANCED:
			theEnumType = AgType.GATEWAY_TYPE_ADVANCED;
			break;
		default:
			throw new IllegalArgumentException("Invalid type " + type +
					"passed to MapGatewayTypeToEnum");
		}

		return theEnumType;
	}

	public static AgAuthMode mapGatewayAuthToEnum(final int authType)
	throws IllegalArgumentException
	{
		AgAuthMode theEnumAuth;

		// Accepts only 0 to 3, the inverse of mapEnumToGatewayAuth; anything else throws.
		switch(authType)
		{
		case GATEWAY_AUTH_TYPE_NONE:
			theEnumAuth = AgAuthMode.GATEWAY_AUTH_TYPE_NONE;
			break;
		case GATEWAY_AUTH_TYPE_DOMAIN:
			theEnumAuth = AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN;
			break;
		case GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY:
			theEnumAuth = AgAuthMode.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY;
			break;
		case GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID:
			theEnumAuth = AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID;
			break;
		default:
			throw new IllegalArgumentException("Invalid authType " + authType +
					" provided to mapGatewayAuthToEnum");
		}

		return theEnumAuth;
	}
	/*
	 * Routines to map over enumerations from strings
	 */
	public static AgType mapStringToGatewayType(final String pStr, final Context context)
	throws IllegalArgumentException
	{
		AgType retEnum;
		// The match is exact and case-sensitive, and a null pStr throws NullPointerException.
		final Resources myRes = context.getResources();

		/*
		 * We have to do the check every time because there is no guarantee
		 * that the locale of the current string pool is the same as
		 * the one at mapconversion time
		 */
		if(pStr.equals(myRes.getString(R.string.agStdEdition)))
		{
			retEnum = AgType.GATEWAY_TYPE_STANDARD;
		}
		else if(pStr.equals(myRes.getString(R.string.agAdvEdition)))
		{
			retEnum = AgType.GATEWAY_TYPE_ADVANCED;
		}
		else if(pStr.equals(myRes.getString(R.string.agEntEdition)))
		{
			retEnum = AgType.GATEWAY_TYPE_ENTERPRISE;
		}
		else // No match for the string so we error here
		{
			throw new IllegalArgumentException("Invalid type " + pStr +
					" provided for access gateway name");
		}

		return retEnum;
	}

	public static AgAuthMode mapStringToGatewayAuth(final String pStr,
			final Context context)
	{
		AgAuthMode retEnum;
		// IllegalArgumentException is unchecked, so the no-match case can still be thrown here
		// although this method does not declare it.
		final Resources myRes = context.getResources();

		/*
		 * We have to do the check every time because there is no guarantee
		 * that the locale of the current string pool is the same as
		 * the one at mapconversion time
		 */
		if(pStr.equals(myRes.getString(R.string.agAuthNoAuth)))
		{
			retEnum = AgAuthMode.GATEWAY_AUTH_TYPE_NONE;
		}
		else if(pStr.equals(myRes.getString(R.string.agAuthDomainOnly)))
		{
			retEnum = AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN;
		}
		else if(pStr.equals(myRes.getString(R.string.agRSASecurIdDomain)))
		{
			retEnum = AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID;
		}
		else if(pStr.equals(myRes.getString(R.string.agRSASecurIdOnly)))
		{
			retEnum = AgAuthMode.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY;
		}
		else // No match for the string so we error here
		{
			throw new IllegalArgumentException("Invalid auth " + pStr +
					" provided for access gateway authn");
		}

		return retEnum;
	}

	/*
	 * Copy a character array onto a dest array starting at index destIndex
	 * Return the index of the next free position
	 */
	public static int strCopy(final char[] dest, final char[] src, final int destIndex)
	{
		int index;
		// dest must hold destIndex + src.length characters, or System.arraycopy throws
		// IndexOutOfBoundsException and dest is left unchanged. For example, destIndex 5 with a
		// 3-char src fills positions 5 to 7 and returns 8. An empty src returns destIndex
		// unchanged.
		final int length = src.length;

		index = destIndex;
		// Copy the source characters over
		System.arraycopy(src, 0, dest, index, length);
		index += length;

		return index;
	}

	/*
	 * Copy the src string onto a character array starting at index destIndex
	 * Return the index of the next free position in the destination array
	 */
	public static int strCopy(final char[] dest, final String src, final int destIndex)
	{
		// The string is turned into a new array first, so the same bounds rule applies; a null src
		// throws NullPointerException.
		final char srcArray[] = src.toCharArray();
		return strCopy(dest, srcArray,  destIndex);
	}
}
