package com.rsa.jsafe;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.SequenceContainer;

/**
 * Package-private class for BER decoding of the following structure: 
 * 
 *	 <PRE>
 *     SubjectPublicKeyInfo ::= SEQUENCE {
 *       algid AlgorithmIdentifier,
 *       subjectPublicKey BIT STRING }
 *      
 *     AlgorithmIdentifier ::= SEQUENCE {
 *       algid OBJECT IDENTIFIER,
 *       parameters ANY DEFINED BY algid OPTIONAL }
 *	 </PRE>
 *
 */
final class JA_PublicKeyBER extends JSAFE_Object {
	
	/**
	 * Returns the number of bytes consumed from offset. Null containers are replaced by locals
	 * whose values are discarded after decoding.
	 */
	static int berDecodePublicKeyInfo 
	(			byte[]              		in, 
	            int                			offset,
	            OIDContainer        algid, 
	            EncodedContainer    params, 
	            BitStringContainer 	publicKey )
	throws JSAFE_InvalidKeyException
	{
		ASN1Container[]	  cons;
		int						  bytesRead;

		SequenceContainer 	mainSeqTop	    = new SequenceContainer (0, true, 0);
		SequenceContainer 	algidSeqTop			= new SequenceContainer (0, true, 0);
		OIDContainer	    algidAlgOID;
		EncodedContainer    algidParams;
		EndContainer	    seqEnd			= new EndContainer ();
		BitStringContainer  algidPubKey;

		
		if(algid == null)
			algidAlgOID	    = new OIDContainer (0, true, 0, null, 11, 15);
		else algidAlgOID = algid;

		if(params== null)
			algidParams			= new EncodedContainer (77824, false, 5,null, 0, 0);
		else algidParams = params;
		
		if(publicKey == null)
			algidPubKey		 	= new BitStringContainer (0, true, 0,  null, 0, 0, 0, 1);
		else algidPubKey = publicKey;

		// The first seqEnd closes AlgorithmIdentifier and the second closes SubjectPublicKeyInfo.
		// Reordering breaks the nesting.
		ASN1Container mainContainers[] = {
			mainSeqTop,
			algidSeqTop,
			algidAlgOID,
			algidParams,
			seqEnd,
			algidPubKey,
			seqEnd
		};
		cons = mainContainers;


		try
		{
			bytesRead = ASN1.berDecode( in, offset, cons );
		}
		catch ( ASN_Exception e )
		{
			// Every ASN.1 decoding error becomes an invalid-key exception.
			throw new JSAFE_InvalidKeyException ("Could not decode public key from BER.");
		}
		return bytesRead;
	}


	/**
	 * Encodes a SubjectPublicKeyInfo data structure:
	 * <PRE>
	 *   SubjectPublicKeyInfo ::= SEQUENCE {
	 *     algorithm AlgorithmIdentifier,
	 *     subjectPublicKey BIT STRING }
	 *   AlgorithmIdentifier ::= SEQUENCE {
	 *     algorithm OBJECT IDENTIFIER,
	 *     params ANY DEFINED BY algorithm OPTIONAL }
	 * </PRE>
	 * 
	 * Pieces of the structure are provided as inputs.
	 * 
	 * @param oid The identifier of the algorithm used.
	 * @param params Parameters for the algorithm.
	 * @param subjectPublicKey The subject public key.
	 * 
	 * @return The encoded data.
	 * 
	 * @throws JSAFE_InvalidKeyException if the structure fails to encode.
	 */
	static byte[] derEncodePublicKeyInfo (
					String oid,
					byte[] params,
					byte[] subjectPublicKey)
		throws JSAFE_InvalidKeyException
	{
		SequenceContainer derMainTop =
			new SequenceContainer(0,true,0);

		SequenceContainer derAlgID = 
			new SequenceContainer(0,true,0);
		EndContainer end = new EndContainer();

		OIDContainer derOID = 
			new OIDContainer(0,true,0,oid,11,15);

		// A null params is encoded as an absent optional field, not as an empty value.
		EncodedContainer derParms = 
			new EncodedContainer(
						77824,
						params != null,
						5,
						params,
						0,
						params != null ? params.length : 0);

		// subjectPublicKey must not be null. The bit count is the byte length times eight, so 32
		// bytes give 256 bits.
		BitStringContainer key =
			new BitStringContainer(
						0,
						true,
						0,
						subjectPublicKey, // assume no padding
						0,
						subjectPublicKey.length,
						subjectPublicKey.length * 8,
						1);

		ASN1Container mainContainers[] = {
			derMainTop,
			derAlgID,
			derOID,
			derParms,
			end,
			key,
			end
		};

		try
		{
			return ASN1.derEncode( mainContainers );
		}
		catch ( ASN_Exception e )
		{
			throw new JSAFE_InvalidKeyException("Could not DER encode the public key.");
		}

	}

}
