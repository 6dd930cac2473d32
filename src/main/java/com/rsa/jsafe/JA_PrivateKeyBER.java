package com.rsa.jsafe;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;

/**
 * Package-private class for BER decoding of the following structures: 
 * <PRE>
 *     PrivateKeyInfo ::= SEQUENCE {
 *       version Version,
 *       privateKeyAlgorithm PrivateKeyAlgorithmIdentifier,
 *       privateKey PrivateKey,
 *       attributes [0] IMPLICIT Attributes OPTIONAL }
 * 
 *     Version ::= INTEGER
 * 
 *     PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier
 * 
 *     PrivateKey ::= OCTET STRING
 * </PRE>
 */
final class JA_PrivateKeyBER extends JSAFE_Object {

	/*
		C means compulsory
		O means optional
		IC means compulsory in implicit form
		IO means optional in implicit form
	
		PrivateKeyInfo ::= SEQUENCE {
		C			version Version,
		C			privateKeyAlgorithm PrivateKeyAlgorithmIdentifier,
		C			privateKey PrivateKey,
		O			attributes [0] IMPLICIT Attributes OPTIONAL }
	
		Version ::= INTEGER
	
		PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier

		AlgorithmIdentifier ::= SEQUENCE {
		C		algorithm OBJECT IDENTIFIER,
		O		parameters ANY DEFINED BY algorithm OPTIONAL  }
	
		PrivateKey ::= OCTET STRING
	
		Attributes ::= SET OF Attribute
		
		Attribute ::= SEQUENCE {
		C		type AttributeType,
		C		values SET OF AttributeValue }
	*/
	static int berDecodePrivateKeyInfo
	(		byte[]               in, 
					int             offset, 
					OIDContainer        algid, 
					EncodedContainer    params, 
					OctetStringContainer privateKey )
		throws JSAFE_InvalidKeyException
	{
		SequenceContainer	mainSeqTop		= new SequenceContainer (0, true, 0);
		SequenceContainer	algidSeqTop		= new SequenceContainer (0, true, 0);
		EndContainer		seqEnd			= new EndContainer ();
		OIDContainer		algidAlgOID;
		EncodedContainer	algidParams;
		OctetStringContainer privkey;
	
		ASN1Container[]	cons;
		int						bytesRead;

		// Null arguments are replaced by local containers, so callers pass only the pieces they
		// want to read back. The rest are decoded and discarded.
		if(algid == null)
			algidAlgOID = new OIDContainer (0, true, 0, null, 11, 15);	
		else algidAlgOID = algid;

		if(params== null)
			algidParams = new EncodedContainer (77824, false, 5, null, 0, 0);
		else algidParams = params;
		
		if(privateKey == null)
			privkey = new OctetStringContainer (0, true, 0,  null, 0, 0 );
		else privkey = privateKey;

		// Container order mirrors the ASN.1 layout. The single seqEnd is used twice: first to
		// close AlgorithmIdentifier, then PrivateKeyInfo.
		cons = new ASN1Container[] {
			mainSeqTop,
			new IntegerContainer (0, true, 0, 0),
			algidSeqTop,
			algidAlgOID,
			algidParams,
			seqEnd,
			privkey,
			// optional attributes
			new EncodedContainer (8462336, false, 0, null, 0, 0),
			seqEnd
		};

		try
		{
			// The version INTEGER is decoded but its value is not checked. The return value is the
			// number of bytes consumed from offset.
			bytesRead = ASN1.berDecode( in, offset, cons );
		}
		catch ( ASN_Exception e )
		{
			// Any ASN.1 decoding failure is reported as an invalid key, and the underlying detail
			// is dropped.
			throw new JSAFE_InvalidKeyException ("Could not decode key from BER");
		}
		return bytesRead;
	}


	/**
	Encodes an unencrypted PrivateKeyInfo data structure with no
	attributes (as defined by PKCS #8):

        PrivateKeyInfo ::= SEQUENCE {
          version              Version,
          privateKeyAlgorithm  AlgorithmIdentifier,
          privateKey           PrivateKey,
          attributes           [0]  IMPLICIT Attributes OPTIONAL}

    Pieces of the structure are provided as inputs.  This function
    does not handle attributes.
	
	@param oid The OID identifying the algorithm to use
	@param params The encoded algorithm parameters, or null
	@param pubvalue The private value, key or exponent for the
			private key
	@return The encoded PrivateKeyInfo data
	@throws JSAFE_InvalidKeyException if PrivateKeyInfo fails
			to encode, or the OID fails to encode
	*/
	static byte[] derEncodePrivateKeyInfo(
					String oid,
					byte[] params,
					byte[] pubvalue )
			throws JSAFE_InvalidKeyException
	{
		// Create all of this data structure piece by piece, then
		// use ASN1.derEncode to put it all together.
		SequenceContainer derMainTop = new SequenceContainer(0,true,0);

		// The version is always written as 0.
		IntegerContainer derVersion = new IntegerContainer( 0, true,0,0 );

		SequenceContainer derAlgID = new SequenceContainer(0,true,0);
		OIDContainer algoID = new OIDContainer(0,true,0,oid,11,15);
		// When params is null the parameters field is marked absent and left out of the encoding.
		// Otherwise all of params is copied in, already encoded.
		EncodedContainer derParms = 
			new EncodedContainer(
						77824,
						params != null,
						5,
						params,
						0,
						params != null ? params.length : 0);
		EndContainer end = new EndContainer();

		// pubvalue must not be null, because its length is read here.
		OctetStringContainer key = 
			new OctetStringContainer(
							0,
							true,
							0,
							pubvalue,
							0,
							pubvalue.length);

		// Marked absent, so no attributes are ever written.
		EncodedContainer attrs =
			new EncodedContainer(
							8462336,
							false,
							0,
							null,
							0,
							0);

		// Same order and double use of end as in the decoder, so output from this method decodes
		// there.
		ASN1Container[] keyContainers =
			{ 	derMainTop,
				derVersion,
				derAlgID,
				algoID,
				derParms,
				end,
				key,
				attrs,
				end };

		byte[] returningValue;
		try
		{
			returningValue = ASN1.derEncode( keyContainers );
		}
		catch (ASN_Exception e)
		{
			throw new JSAFE_InvalidKeyException( "Could not compute private key DER." );
		}
		return returningValue;
	}

}
