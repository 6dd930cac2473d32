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
 * <p>
 * The JA_PKCS12PBEBER class provides methods for generating DER encodings for 
 * PKCS12V1PBE-1 algorithms, and for decoding BER encodings for PKCS12V1PBE-1
 * algorithm ids.<P>
 * <p>
 * PKCS12V1PBE-1 parameters are encoded as follows:<pre>
 *      PKCS12PbeParams ::= SEQUENCE {
 *          salt OCTET STRING,
 *          iterationCount INTEGER }
 * </pre>
 * <p>
 * This implementation does not accept encodings where 5 or more 
 * data bytes are used to represent the iteration count.
 */
public final class JA_PKCS12PBEBER
extends JSAFE_Object
{
    /** 
     * Sets the instantiation parameters for a password-based encryption key, 
     * with values that are contained in the DER encoding of a PKCS12V1PBE-1 
     * algorithm id, supplied in the input byte array.
     * @param pbe A JA_PasswordStandard object
     * @param data A byte array whose contents are the DER form of the
     * PKCS12V1PBE-1 algorithm id.
     * @param dataOffset The location in the data array from which to start extracting information.
     * @exception JSAFE_UnimplementedException If the BER cannot be decoded since an invalid encoding
     * is detected.
     */
    public static void setAlgorithmBER(JA_PasswordStandard pbe, byte[] data, int dataOffset)
    throws JSAFE_UnimplementedException
    {
        // Receives the parameters part of the algorithm id. dataPresent says whether any were
        // found.
        EncodedContainer algID = new EncodedContainer(
                                    130816,                     // in
                                    true,                       // in
                                    0,                          // in
                                    null,                       // out
                                    0,                          // out
                                    0                           // out
                                    );
        try
        {
            JA_AlgID.berDecodeAlgID(
                        data,                                   // in
                        dataOffset,                             // in
                        24,                                     // in
                        34,                                     // in
                        algID                                   // in
                        );
        }
        catch(JSAFE_Exception e)
        {
            // Every decode failure maps to the same exception and message, so callers cannot tell
            // the causes apart.
            throw new JSAFE_UnimplementedException("Invalid PKCS12 BER encoding.");
        }
        catch(ASN_Exception e)
        {
            throw new JSAFE_UnimplementedException("Invalid PKCS12 BER encoding.");
        }

        // Parameters are required, so an id with no salt and iteration count is rejected.
        if(!algID.dataPresent)
            throw new JSAFE_UnimplementedException("Invalid PKCS12 BER encoding.");

        // Extract data
        SequenceContainer params = new SequenceContainer( 
                                            0,
                                            true,
                                            0);
        EndContainer     end     = new EndContainer();
        OctetStringContainer    salt    = new OctetStringContainer( 
                                            0,
                                            true,
                                            0,
                                            null,
                                            0, 0);
        IntegerContainer        itr     = new IntegerContainer( 
                                            0,
                                            true,
                                            0,
                                            0);
        // The order must match PKCS12PbeParams: the sequence opens, then salt, then iteration
        // count, and end closes it.
        ASN1Container[]     c       = { params,salt,itr,end };

        try
        {
            ASN1.berDecode( algID.data, algID.dataOffset, c );
        }
        catch(ASN_Exception e)
        {
            throw new JSAFE_UnimplementedException("Invalid PKCS12 BER encoding.");
        }

        // At most 4 data bytes are accepted, so the count fits an int. Five or more bytes are
        // refused.
        if( itr.dataLen > 4 )
            throw new JSAFE_UnimplementedException("Invalid PKCS12 BER encoding.");

        // Big-endian iteration count
        int i = itr.data[itr.dataOffset] & 0xFF;
        // Each further byte shifts in 8 more bits. For example, 0x07 0xD0 gives 7*256 + 208 =
        // 2000.
        for( int j = itr.dataLen-1,k = itr.dataOffset+1;
                 j > 0; j--,k++ )
            i = (i << 8) | (itr.data[k] & 0xFF);

        try
        {
            // The count is applied first. If it is rejected, the exception is thrown before the
            // salt is set.
            pbe.setInstantiationParameters(new int[] { i });
        }
        catch(JSAFE_Exception e)
        {
            throw new JSAFE_UnimplementedException("Invalid PKCS12 BER encoding.");
        }
        
        pbe.setSalt( salt.data, salt.dataOffset, salt.dataLen );
    }

    /** 
     * Returns a DER encoding of the PKCS12V1PBE-1 algorithm id.
     * @param altMech The underlying encryption algorithm name.
     * @param mode The mechanism mode
     * @param padMode The mechanism padding, or null for none.
     * @param keyLen The value appended to the PKCS12V1PBE-1 mechanism name.
     * @param itr The iteration count to be encoded in the DER.
     * @param salt The salt bytes to be encoded in the DER.
     * @return The DER-encoded PKCS12V1PBE-1 algorithm id.
     * @exception JSAFE_UnimplementedException If the specified mechanism is invalid.
     */
    public static byte[] getDERAlgorithmID(String altMech, String mode, String padMode,
                                           int keyLen, int itr, byte[] salt)
    throws JSAFE_UnimplementedException
    {
        String MECH;
        // Example: altMech "X", mode "Y", no padMode and keyLen 128 give
        // "PBE/X/Y/PKCS12V1PBE-1-128". With padMode "P" it is "PBE/X/Y/P/PKCS12V1PBE-1-128".
        if (padMode != null)
            MECH = "PBE/" + altMech + "/" + mode + "/" + padMode
                        + "/PKCS12V1PBE-1-" + keyLen;
        else
            MECH = "PBE/" + altMech + "/" + mode
                        + "/PKCS12V1PBE-1-" + keyLen;

        SequenceContainer    c1     = new SequenceContainer( 
                                            0,
                                            true,
                                            0);
        SequenceContainer    c2     = new SequenceContainer( 
                                            0,
                                            true,
                                            0);
        EndContainer    end         = new EndContainer();
        // The nesting is outer SEQUENCE { OID, SEQUENCE { salt, itr } }. The first end closes the
        // inner sequence and the second closes the outer one.
        ASN1Container[]            con     = { c1,
                                               new OIDContainer(0, true, 0, MECH, 24, 34),
                                               c2,
                                               new OctetStringContainer(0, true, 0, salt, 0, salt.length),
                                               new IntegerContainer(0, true, 0, itr),
                                               end,end };
        try 
        {
            return( ASN1.derEncode(con) );
        }
        catch(ASN_Exception e)
        {
            // Any encoding failure, including a name with no known OID, is reported against the
            // full mechanism name.
            throw new JSAFE_UnimplementedException(
                            "DER for " + MECH + " unknown"
                            );
        }
    }
}
