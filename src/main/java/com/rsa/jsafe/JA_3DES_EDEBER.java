/*
 * Reads and writes a 3DES_EDE algorithm identifier laid out as a SEQUENCE of an OID and an
 * optional OCTET STRING holding the IV. setAlgorithmBER decodes that layout at an offset and
 * returns the IV bytes. getDERAlgorithmID builds the matching transformation string from the
 * feedback mode and padding scheme, then DER-encodes it with the mode's IV using the same four
 * containers in the same order.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;

public final class JA_3DES_EDEBER extends JSAFE_Object
{
    public static byte[] setAlgorithmBER(JA_AlgaeBlockCipher blockCipher, byte[] data, int offset) 
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
    {

        SequenceContainer seq = new SequenceContainer(0, true, 0);
        EndContainer end      = new EndContainer();

        OIDContainer oid     = new OIDContainer(0, true, 0, null, 17, 23);
        
        OctetStringContainer ivec = new OctetStringContainer(65536, true, 5, null, 0, 0);

        ASN1Container[] sequence = { seq, oid, ivec, end };

        try
        {
            ASN1.berDecode(data, offset, sequence);
        }
        catch(ASN_Exception asn_exception)
        {
            throw new JSAFE_UnimplementedException("Invalid RC2 BER encoding.");
        }

        byte iv[];

        // If no OCTET STRING followed the OID, callers get an empty array rather than null.
        if (!ivec.dataPresent)
            iv = new byte[0];
        else
        {
            iv = new byte[ivec.dataLen];
            // Copies the IV out of the decode buffer so the result does not share the caller's
            // data array.
            System.arraycopy(ivec.data, ivec.dataOffset, iv, 0, iv.length);
        }

        return iv;
    }

    public static byte[] getDERAlgorithmID(JA_FeedbackMode mode, JA_SymmetricPaddingScheme pad) 
        throws JSAFE_UnimplementedException
    {
        String fb    = mode.getFeedbackMode();
        String ps    = pad.getPaddingScheme();
        
        // For example, fb "CBC" and ps "PKCS5" give "3DES_EDE/CBC/PKCS5".
        String alg   = "3DES_EDE"+"/"+fb+"/"+ps;
        
        byte[] iv = mode.getIV();
        
        // Construct a DER sequence corresponding to this algorithm.
        
        SequenceContainer seq = new SequenceContainer(0, true, 0);
        EndContainer end      = new EndContainer();
        OIDContainer oid      = new OIDContainer(0, true, 0, alg, 17, 23);
        // The IV is written only when the mode has one, always as 8 bytes from offset 0.
        OctetStringContainer ivec = new OctetStringContainer(65536, (iv != null), 5, iv, 0, 8);
        
        ASN1Container[] sequence = { seq, oid, ivec, end };
        
        try
        {
            return ASN1.derEncode(sequence);
        }
        catch (ASN_Exception asn_exception)
        {
            throw new JSAFE_UnimplementedException("DER for "+alg+" unknown");
        }
     }
}
