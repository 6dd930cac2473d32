/*
 * Picks a parser object for one category of cryptographic transformation, chosen by an integer
 * code at construction, and then forwards every getJavaObject request to that parser. The choice
 * is made once, so each instance serves a single category for its whole life.
 */
package com.rsa.jsafe;

class JA_ParseTransformation {

	/**
	 * Type codes the constructor switches on; each value selects exactly one parser class.
	 */
	static final int ASYMMETRIC_CIPHER = 0;
	static final int KEY_AGREE = 1;
	static final int KEY_PAIR = 2;
	static final int MAC = 3;
	static final int MESSAGE_DIGEST = 4;
	static final int PARAMETERS = 5;
	static final int PRIVATE_KEY = 6;
	static final int PUBLIC_KEY = 7;
	static final int RECODE = 8;
	static final int SECRET_KEY = 9;
	static final int SECURE_RANDOM = 10;
	static final int SIGNATURE = 11;
	static final int SYMMETRIC_CIPHER = 12;

	static final String standardPrefix = "com.rsa.jsafe.JA_";

	/**
	 * Assigned in every branch of the constructor's switch, so it is never null after
	 * construction.
	 */
	JA_ParseSpecificTrans specificTrans;
	
	JA_ParseTransformation( int type )
	{
		switch ( type )
		{
			case ASYMMETRIC_CIPHER:
				specificTrans = new JA_ParseAsym ();
				break;
			case KEY_AGREE:
				specificTrans = new JA_ParseKeyAgree ();
				break;
			case KEY_PAIR:
				specificTrans = new JA_ParseKeyPair ();
				break;
			case MAC:
				specificTrans = new JA_ParseMAC ();
				break;
			case MESSAGE_DIGEST:
				specificTrans = new JA_ParseDigest ();
				break;
			case PARAMETERS:
				specificTrans = new JA_ParseParams ();
				break;
			case PRIVATE_KEY:
				specificTrans = new JA_ParsePrivateKey ();
				break;
			case PUBLIC_KEY:
				specificTrans = new JA_ParsePublicKey ();
				break;
			case RECODE:
				specificTrans = new JA_ParseRecode ();
				break;
			case SECRET_KEY:
				specificTrans = new JA_ParseSecretKey ();
				break;
			case SECURE_RANDOM:
				specificTrans = new JA_ParseRandom ();
				break;
			case SIGNATURE:
				specificTrans = new JA_ParseSign ();
				break;
			// Any code outside 0 to 11, such as 13 or -1, falls through here and gets the
			// symmetric cipher parser.
			case SYMMETRIC_CIPHER:
			default:
				specificTrans = new JA_ParseSym ();
				break;
		}
	}	
	
	Object getJavaObject( String[] optionStrings, int offset, String javaInterfaceName, String[] request, String[] responses )
	{		
		// The request is handled by the chosen parser; the responses array is not passed on.
		return specificTrans.getJavaObject( optionStrings, offset, javaInterfaceName, request );
	}

}
