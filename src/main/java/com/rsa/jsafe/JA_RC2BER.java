package com.rsa.jsafe;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;

/**
 * This class handles the BER decoding and DER encoding of the RC2
 * AlgorithmID.  It is released as part of this package for reasons of
 * source-code compatibility only.
 */
// Don't even try to use this class on its own
public final class JA_RC2BER extends JSAFE_Object
{
	
	/**
	 * Parses a buffer of DER encoded data and updates an AlgaeSymmetricCipher
	 * according to the content of an AlgorithmID field contained in the buffer.
	 * @param algc an algae cipher.
	 * @param buf a buffer containing DER encoded data.
	 * @param offset the starting offset of the DER encoded data in the buffer.
	 * @return the initialization vector, or an empty array if none is present.
	 */
	public static byte[] setAlgorithmBER
	(	JA_AlgaeSymmetricCipher algc,
		byte [] buf, 
		int offset)
	throws JSAFE_UnimplementedException, 
	       JSAFE_InvalidParameterException
	{
		/*
			The parameters are either an RC2-CBC-parameter SEQUENCE, holding an
			optional version value and the IV, or the IV alone.

			A version value x < 256 is looked up in the RC2 version table and
			the position found is the effective key bit count; if it is not
			found, 32 is used.  A value from 256 up to 1024 is taken as the
			effective key bit count itself; larger values are rejected.
		*/

		EncodedContainer algid 			=	
				new EncodedContainer (130816, true,
				0,null, 0, 0);
		try
		{
			// Both decoder exceptions are mapped to the same unimplemented-encoding error.
			JA_AlgID.berDecodeAlgID (buf, offset, 17, 23, algid);
		}
		catch(JSAFE_Exception e)
		{
			throw new JSAFE_UnimplementedException("Invalid RC2 BER encoding.");
		}
		catch(ASN_Exception e)
		{
			throw new JSAFE_UnimplementedException("Invalid RC2 BER encoding.");
		}

		// An algorithm ID with no parameters yields an empty IV, and the cipher's parameters stay
		// unchanged.
		if(!algid.dataPresent)
		{
			return new byte[0];
		}
		else
		{
			// 48 is the universal SEQUENCE tag. Any other leading byte is treated as a bare IV
			// OCTET STRING.
			if((algid.data[algid.dataOffset] & 0xff) == 48)
			{
				// Original RSA RC2 CBC algorithm ID
				// RC2-CBC-parameter ::= SEQUENCE {
				//		rc2ParameterVersion	INTEGER (OPTIONAL),
				//		iv							OCTET STRING (SIZE(8)) }

				SequenceContainer seqTop = new SequenceContainer (0, true, 0);
				EndContainer seqEnd = new EndContainer ();
				IntegerContainer rc2Version = new IntegerContainer (0, true, 0, 0);
				OctetStringContainer iv = new OctetStringContainer
					(65536, true, 0, null, 0, 0);

				ASN1Container[] cons ={  seqTop, rc2Version, iv, seqEnd};
				try
				{
					ASN1.berDecode (algid.data, algid.dataOffset, cons);
				}
				catch (ASN_Exception e)
				{
					throw new JSAFE_UnimplementedException("Invalid RC2 BER encoding.");
				}

				// At most two content bytes are accepted, so versionVal can never exceed 0xFFFF.
				if (rc2Version.dataLen > 2)
				{
					// Container overflow - don't understand the encoding
					throw new JSAFE_UnimplementedException("Invalid RC2 BER encoding.");
				}
				int versionVal = 0;
				// Big-endian accumulation. Bytes 0x01 0x00 give 256, and 0x00 0xA0 give 160.
				for (int i = 0; i < rc2Version.dataLen; i++)
				{
					versionVal <<= 8;
					versionVal |= (rc2Version.data[rc2Version.dataOffset + i] & 0xff);
				}

				if (versionVal < 0x100)
				{
					// Find the effective key bit count mapped to this version value
					int bitCount = 32;
					// The index at which the version byte appears in the table is taken as the
					// effective bit count.
					for (int i = 0; i < 256; i++)
					{
						if (JA_PI_SUBST.rc2VersionTable[i] == (byte)(versionVal & 0xff))
						{
							bitCount = i;
							break;
						}
					}

					// Value of version not recognized, so assume 32.
					versionVal = bitCount;

				}
				else if (versionVal > 0x400)
				{
					throw new JSAFE_UnimplementedException("Invalid RC2 BER encoding.");
				}

				// The cipher receives a single parameter, the effective key bit count.
				int[] parms = new int [1];
				parms [0] = versionVal;
				try
				{	
					algc.setInstantiationParameters(parms);
				}
				catch (JSAFE_Exception e2)
				{
					throw new JSAFE_UnimplementedException("Invalid RC2 BER encoding.");
				}
				return getInitVector(iv);
			}
			else
			{
				// The parameters hold the IV only
				OctetStringContainer iv = new OctetStringContainer
										(65536, true, 5, null, 0, 0);
				ASN1Container[] cons ={  iv };
				try
				{	
					// make sure the algorithm ID data contains a single OCTET STRING
					ASN1.berDecode (algid.data, algid.dataOffset, cons);
				}
				catch (ASN_Exception e2)
				{
					throw new JSAFE_UnimplementedException("Invalid RC2 BER encoding.");
				}
				return getInitVector(iv);
			}
		}
	}
	
	/**
	 * Returns an byte array containing the DER encoded AlgorithmID
	 * for RC2.
	 * @returns a byte array containing the DER encoded AlgorithmID
	 * for RC2 
	 */
	public static byte [] getDERAlgorithmID
	(	int keyBits, 
		JA_FeedbackMode fc, 
		JA_SymmetricPaddingScheme ps)
	throws JSAFE_UnimplementedException
	{
		/*
			For 32 effective key bits only the IV is encoded.  Otherwise the
			effective key bit count is put in the RC2-CBC-parameter, mapped
			through the RC2 version table when it is below 256.
		*/
		byte[] paramField;
		String alg = "RC2/" + fc.getFeedbackMode() + "/" + ps.getPaddingScheme();
		
		boolean optional = false;
		byte[] IV = fc.getIV();
		// A null IV makes the OCTET STRING optional and absent.
		if (IV == null) optional = false;
		else optional = true;
		
		// Length of the IV, if any
		int paramFieldLen = 0;
		if(IV!=null)
			paramFieldLen = IV.length;

		// 32 effective bits is the default, so only the IV is encoded. The decoder maps a bare IV
		// back to this case.
		if(keyBits == 32)
		{
			// Case where defaulting to 32 effectiveKeyBits: encode the IV only
			ASN1Container[] contents=
			{
				new OctetStringContainer(65536, optional, 5,IV,0, paramFieldLen )
			};
			try
			{
				paramField = ASN1.derEncode(contents);
			}
			catch (ASN_Exception e)
			{
				throw new JSAFE_UnimplementedException ("DER for " + alg + " unknown");
			}
		}
		else
		{
			SequenceContainer derSeq = new SequenceContainer(0,true,0);
			EndContainer end = new EndContainer();

			int mappedBits;
			// Below 256 keyBits is used as a table index, so it must not be negative.
			if(keyBits < 256)
				mappedBits = JA_PI_SUBST.rc2VersionTable[keyBits]&0xff;
			else
				mappedBits = keyBits;

			ASN1Container[] contents=
			{
				derSeq,
				new IntegerContainer(0,true,0,mappedBits),
				new OctetStringContainer(65536, optional, 5,IV,0, paramFieldLen ),
				end
			};
			try
			{
				paramField = ASN1.derEncode(contents);
			}
			catch (ASN_Exception e)
			{
				throw new JSAFE_UnimplementedException ("DER for " + alg + " unknown");
			}
		}

		if(paramField != null)
			paramFieldLen = paramField.length;
		else
			paramFieldLen = 0;

		try
		{
			// paramField holds the already-encoded parameter bytes, which are passed through as
			// is.
			return JA_AlgID.derEncodeAlgID
				(alg, 17, 23, paramField, 0, paramFieldLen);
		}
		catch (JSAFE_Exception e)
		{
			throw new JSAFE_UnimplementedException ("DER for " + alg + " unknown");
		}
	}

	/**
	 * Private method to get an initialization vector from an OctetStringContainer
	 */
	static byte[] getInitVector(OctetStringContainer c)
	{
		// Returns a fresh copy of the bytes, or an empty array when the field was absent.
		if(c.dataPresent)
		{
			byte[] iv = new byte[c.dataLen];
			for(int i=0; i<c.dataLen; i++)
			{
				iv[i] = c.data[c.dataOffset + i];
			}
			return iv;
		}
		else return new byte[0];
	}
}
