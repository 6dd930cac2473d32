package com.rsa.jsafe;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN1Lengths;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.SequenceContainer;

/**
 * Helpers for the AlgorithmID structure: a SEQUENCE holding an OID and optional encoded
 * parameters.
 */
public class JA_AlgID
{

    /**
     * Finds the next AlgorithmID at or after the given offset and decodes
     * its OID, using the given OID parameters.
     *
     * @param oidParameter1     - The first byte in the OID.
     * @param oidParameter2     - The rest of the OID.
     * @return                  - The transformation string of the decoded OID
     * @throws ASN_Exception
     */
    public static final String berDecodeAlgID(byte[] data, int offset, int oidParameter1, int oidParameter2,
        EncodedContainer arg)
        throws ASN_Exception, JSAFE_UnimplementedException, JSAFE_InputException
    {

        // Find the AlgorithmID.

        offset = findAlgID(data, offset);
        return berDecode(data, offset, oidParameter1, oidParameter2, arg);
    }

    /**
     * Finds the offset that will point to the first byte after the current
     * AlgorithmID
     *
     * @param oidParameter1
     * @param oidParameter2
     */
    public static final int findNextOffset(byte[] data, int offset, int oidParameter1, int oidParameter2)
        throws ASN_Exception, JSAFE_UnimplementedException, JSAFE_InputException
    {
        // Find the AlgorithmID.

        int start = findAlgID(data, offset);
        // The length returned by the decode is added to the start, so the result points just past
        // this AlgorithmID.
        return start + decodeAlgID(data, start, oidParameter1, oidParameter2, null, null);
    }

    /**
     * Given an offset into the BER-encoded data, startOffset, the method
     * searches for an AlgorithmID delimiter by looking for the next SEQUENCE
     * followed by a valid OBJECT ID (OID).
     *
     * @return   - The offset, relative to the start of the BER-encoded data.
     * @throws JSAFE_UnimplementedException if an AlgorithmID could not be found.
     *
     * @param data        - The byte array to be searched
     * @param startOffset - The offset at which we start looking
     */

    private static int findAlgID(byte[] data, int startOffset)
        throws JSAFE_UnimplementedException
    {
        // This is a byte-wise scan. The first SEQUENCE whose first content byte is an OID tag
        // wins, even if it sits inside another structure.
        int offset    = startOffset;

        while (offset < data.length)
        {
            // check for a SEQUENCE
            if (data[offset] == 0x30 && offset + 1 < data.length)
            {
                int lenlen    = ASN1Lengths.determineLengthLen(data, offset + 1);
                // The first content byte follows the tag byte and the lenlen length bytes.
                byte tempData = (offset + 1 + lenlen < data.length) ? data[offset + 1 + lenlen] : 0;

                // find an OBJECTID
                if (tempData == 0x06)
                {
                    return (offset);
                }
                else
                {
                    // Only the tag and length are skipped, not the contents, so the search
                    // continues inside this SEQUENCE. E.g. a SEQUENCE at 4 with a one-byte length
                    // moves the search to 6.
                    offset += (1 + lenlen);
                }
            }
            else
            {
                offset += 1;
            }
        }

        // Also reached when startOffset is at or past the end of data.
        throw new JSAFE_UnimplementedException("Could not find the OID");
    }

    /**
     * Decodes the AlgorithmID at the given offset and returns the
     * transformation string of its OID.
     */
    private static String berDecode(byte[] data, int offset, int oidParameter1, int oidParameter2,
        EncodedContainer arg)
        throws ASN_Exception, JSAFE_InputException
    {
        // The decode fills this container, and its transformation is the result.
        OIDContainer oidarg = new OIDContainer(0, true, 0, null, oidParameter1, oidParameter2);

        decodeAlgID(data, offset, oidParameter1, oidParameter2, arg, oidarg);
        return oidarg.transformation;
    }

    /**
     * Decodes one, or possibly two containers (OID and InputData) from an
     * existing BER-encoded AlgorithmID.
     *
     * @param data           - The byte array, containing the BER-encoded data.
     * @param offset         - The offset into 'data'.
     * @param oidParameter1  - The first byte in the OID.
     * @param oidParameter2  - The remaining byte(s) in the OID.
     * @param arg            - A generic data container, or null if not needed.
     * @param extraOIDArg    - An extra OID container, or null if not needed.
     */
    private static int decodeAlgID(byte[] data, int offset, int oidParameter1, int oidParameter2,
        EncodedContainer arg, OIDContainer extraOIDArg)
        throws ASN_Exception, JSAFE_InputException
    {
        // Create the container for the initial sequence
        SequenceContainer seq = new SequenceContainer(0, true, 0);
        EndContainer end      = new EndContainer();

        // The OID is always present.
        OIDContainer oidarg;

        // Reusing the caller's OID container lets berDecode read the decoded transformation
        // afterwards.
        if (extraOIDArg == null)
        {
            oidarg = new OIDContainer(0, true, 0, null, oidParameter1, oidParameter2);
        }
        else
        {
            oidarg = extraOIDArg;
        }

        if (arg == null)
        {
            // Without a caller container, a local one fills the parameters slot in the sequence,
            // and its contents are discarded.
            arg = new EncodedContainer(130816, false, 0, null, 0, 0);
        }

        ASN1Container[] sequence = { seq, oidarg, arg, end };

        try
        {
            // findNextOffset adds this returned value to the start offset.
            return ASN1.berDecode(data, offset, sequence);
        }
        catch(ASN_Exception asn_exception)
        {
            // The ASN_Exception detail is dropped, so callers see only JSAFE_InputException.
            throw new JSAFE_InputException("Could not perform BER decode");
        }
    }

    /**
     * Creates an AlgorithmID from the data given.
     *
     * @param transformation - A unique string describing the algorithm {AES, DES/CBC/PKCS5}
     * @param oidParameter1  - The first byte in the OID.
     * @param oidParameter2  - The remaining byte(s) in the OID.
     * @param data           - Data, which is to be the inputData.
     * @param offset         - The offset into 'data'.
     * @param length         - The length of the data to encode
     * @return               - A byte array, containing the DER
     *                            encoded AlgorithmID.
     */
    public static final byte[] derEncodeAlgID(String transformation, int oidParameter1, int oidParameter2,
        byte[] data, int offset, int length)
        throws JSAFE_InputException
    {
        // Create the containers for the algorithm

        SequenceContainer seq = new SequenceContainer(0, true, 0);
        EndContainer end      = new EndContainer();
        ASN1Container[] sequence = new ASN1Container[4];

        OIDContainer algid    = new OIDContainer(0, true, 0,
                               transformation, oidParameter1, oidParameter2);

        // Parameters are encoded only when data is non-null. Otherwise the AlgorithmID holds just
        // the OID.
        EncodedContainer inputArg = new EncodedContainer(130816, (data != null),
                               5, data, offset, length);

        sequence[0] = seq;
        sequence[1] = algid;
        sequence[2] = inputArg;
        sequence[3] = end;

        // DER encode the constructed sequence

        try
        {
            return ASN1.derEncode(sequence);
        }
        catch(ASN_Exception asn_exception)
        {
            throw new JSAFE_InputException("Could not perform BER decode");
        }
    }

}
