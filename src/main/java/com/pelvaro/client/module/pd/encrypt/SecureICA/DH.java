/*
 * Wraps a JSAFE Diffie-Hellman agreement. The constructor loads the group parameters from the
 * peer's BER data and keeps the peer's public value and RNG. generatePublicValue creates the
 * agreement and returns this side's public value. calculateSharedSecret then combines it with the
 * peer's value, so the two calls must happen in that order.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_KeyAgree;
import com.rsa.jsafe.JSAFE_Parameters;

class DH
{
	JSAFE_Parameters parameters = null;
	JSAFE_KeyAgree agreement = null;
	byte[] peerPublicValue = null;
	RNG randomNumbers = null;
	
	DH( byte[][] peerAB, byte[] peerPublicValue, RNG rng ) throws CryptoException
	{
		this.peerPublicValue = peerPublicValue;
		randomNumbers = rng;
		try
		{
			parameters = JSAFE_Parameters.getInstance( "DH", "Java" );
			parameters.setParameterData( "DHParametersBER", peerAB );
		}
		catch ( JSAFE_Exception e )
		{
			throw new CryptoException( "Couldn't initialise Diffie-Hellman key exchange", e );
		}
	}

	byte[] generatePublicValue() throws CryptoException
	{
		try
		{
			agreement = JSAFE_KeyAgree.getInstance( "DH", "Java" );
			agreement.keyAgreeInit( parameters, randomNumbers.getRandomNumberGenerator() );
			return agreement.keyAgreePhase1();
		}
		catch ( JSAFE_Exception e )
		{
			throw new CryptoException( "Couldn't generate public key", e );
		}		
	}

	/**
	 * The checks cover only the RNG and the parameters, because the agreement exists only after
	 * generatePublicValue. Sensitive data is cleared once the secret has been derived.
	 */
	byte[] calculateSharedSecret() throws CryptoException
	{
		if ( randomNumbers == null )
		{
			throw new CryptoException( "RNG failed to construct" );
		}
		if ( parameters == null )
		{
			throw new CryptoException( "Key agreement failed" );
		}
		try
		{
			byte[] secret = agreement.keyAgreePhase2( peerPublicValue, 0, peerPublicValue.length );
			parameters.clearSensitiveData();
			agreement.clearSensitiveData();
			return secret;
		}
		catch ( JSAFE_InvalidUseException e )
		{
			throw new CryptoException( "Couldn't calculate shared secret", e );
		}
	}
}
