/*
 * Converts between RC5 cipher settings and an AlgorithmIdentifier made of an OID followed by a
 * parameter sequence of version, rounds, a block-size field and an optional IV octet string.
 * setAlgorithmBER decodes such bytes, passes version, half the block-size field and rounds to the
 * cipher implementation, and returns the IV. getDERAlgorithmID builds the same container layout
 * from the feedback mode and padding objects and DER-encodes it. Both methods describe the layout
 * with their own ordered container array, so the two arrays must stay in step for encoded output
 * to decode again.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;

final public class JA_RC5BER extends JSAFE_Object {

    /**
     * This method parses the fields in the BER encoded RC5 parameter
     * sequence and sets up the given implementation with those parameters. 
     * Then it extracts and returns the IV (if any) from the BER data.
     *
     * @exception JSAFE_UnimplementedException
     * if the data is not a valid RC5 BER encoding
     */
    public static byte[] setAlgorithmBER
        (JA_AlgaeSymmetricCipher impl, byte[] ber, int start)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
    {
        SequenceContainer rc5Container = new SequenceContainer(0, true, 0);
        SequenceContainer containerRC5 = new SequenceContainer(0, true, 0);
        EndContainer endContainerRC5 = new EndContainer();
        OIDContainer oidRC5 = new OIDContainer
            (0, true, 0, null, 17, 23);
        IntegerContainer containerVersion = 
            new IntegerContainer(0, true, 0, 0);
        IntegerContainer containerRounds = 
            new IntegerContainer(0, true, 0, 0);
        IntegerContainer containerDoubleBlockSize = 
            new IntegerContainer(0, true, 0, 0);
        // Only the IV container is built with the 65536 flag, and after decoding its dataPresent
        // field tells whether an IV was found.
        OctetStringContainer containerIV = 
            new OctetStringContainer(65536, true, 0, null,
                                     0, 0);

        // Set up the container to be decoded - an RC5 AlgorithmIdentifier
        //           AlgorithmIdentifier ::= SEQUENCE {
        //                 algorithm OBJECT IDENTIFIER,
        //                 parameters RC5-CBC-Parameters
        //              }
        ASN1Container[] containersRC5 = {
            rc5Container,
            oidRC5,
            containerRC5,
            containerVersion,
            containerRounds,
            containerDoubleBlockSize,
            containerIV,
            endContainerRC5,
            endContainerRC5
        };
                      
        // The array order follows the nested SEQUENCEs: the one EndContainer is listed twice,
        // closing the parameter sequence and then the outer sequence. Any ASN_Exception from the
        // decoder is reported as JSAFE_UnimplementedException.
        try {
            ASN1.berDecode (ber, start, containersRC5);
        }
        catch (ASN_Exception anError) {
            throw new JSAFE_UnimplementedException
                ("Invalid RC5 BER encoding.");
        }
        
        // Decode - set up version, rounds and doubleBlockSize
        int         version = 0;
        byte [] dataField;
        int         offset;
        int         index;

        // Each integer is rebuilt big-endian from its content bytes, shifting 8 bits per byte:
        // bytes 0x01 0x00 give 256. Only the last four bytes survive in the int, and a zero-length
        // field leaves 0.
        offset = containerVersion.dataOffset;
        dataField = containerVersion.data;
        for (index=0; index < containerVersion.dataLen; index++) {
            version = (version << 8) | ( dataField[offset++] & 0xff);
        }

        int         rounds = 0;
        offset = containerRounds.dataOffset;
        dataField = containerRounds.data;
        for (index=0; index < containerRounds.dataLen; index++) {
            rounds = (rounds << 8) | ( dataField[offset++] & 0xff);
        }

        int         doubleBlockSize = 0;
        offset = containerDoubleBlockSize.dataOffset;
        dataField = containerDoubleBlockSize.data;
        for (index=0; index < containerDoubleBlockSize.dataLen; index++) {
            doubleBlockSize =
                (doubleBlockSize << 8) | ( dataField[offset++] & 0xff);
        }
        
        // The array order is version, half the block-size field, rounds, which differs from the
        // encoding order. An encoded field of 64 passes 32, undoing the doubling in
        // getDERAlgorithmID.
        try {
            impl.setInstantiationParameters
                (new int [] {version, doubleBlockSize/2, rounds});
        } catch (JSAFE_Exception e) {
            throw new JSAFE_UnimplementedException
                ("Invalid RC2 BER encoding.");
        }

        // Copy the IV from the container into a byte array named IV
        byte[] IV;

        // An absent IV yields an empty array rather than null. Otherwise the bytes are copied out
        // of the decoder's buffer into a new array.
        if (containerIV.dataPresent == false) {
            IV = new byte[0];
        }
        else {
            IV = new byte[containerIV.dataLen];
            System.arraycopy
                (containerIV.data, containerIV.dataOffset, IV, 0,
                 containerIV.dataLen);
        }
        return IV;
    }



    /**
     * Builds the DER AlgorithmIdentifier for the given settings, taking the IV from the feedback
     * mode; a null IV marks the octet string container as not present.
     */
    public static byte[] getDERAlgorithmID
        (int version,
         int doubleBlockSize,
         int rounds,
         JA_FeedbackMode feedbackMode,
         JA_SymmetricPaddingScheme pad)  
        throws JSAFE_UnimplementedException 
    {
        String feedback = feedbackMode.getFeedbackMode();
        String padding = pad.getPaddingScheme();
        // With feedback name CBC and padding name X the string is RC5/CBC/X; it goes to the OID
        // container and into the error message.
        String algorithm = "RC5" + "/" + feedback + "/" + padding;

        byte[] IV = feedbackMode.getIV();

        SequenceContainer rc5Container = new SequenceContainer(0, true, 0);
        SequenceContainer containerRC5 = new SequenceContainer(0, true, 0);
        EndContainer endContainerRC5 = new EndContainer();
        OIDContainer oidRC5 = new OIDContainer
            (0, true, 0, algorithm,
             17, 23);
        IntegerContainer containerVersion = 
            new IntegerContainer(0, true, 0, version);
        IntegerContainer containerRounds = 
            new IntegerContainer(0, true, 0, rounds);
        // The encoded field holds twice the doubleBlockSize argument: 32 is written as 64, which
        // setAlgorithmBER halves back to 32.
        IntegerContainer containerDoubleBlockSize = 
            new IntegerContainer(0, true, 0, doubleBlockSize*2);
        OctetStringContainer containerIV = 
            new OctetStringContainer(65536, IV != null, 0,
                                     IV, 0, (IV == null) ? 0 : IV.length);

        // Set up the container to be encoded - an RC5 AlgorithmIdentifier
        //           AlgorithmIdentifier ::= SEQUENCE {
        //                 algorithm OBJECT IDENTIFIER,
        //                 parameters RC5-CBC-Parameters
        //              }
        ASN1Container[] containersRC5 = {
            rc5Container,
            oidRC5,
            containerRC5,
            containerVersion,
            containerRounds,
            containerDoubleBlockSize,
            containerIV,
            endContainerRC5,
            endContainerRC5
        };
                      
        byte[] derAlgorithmID;
        try{
            derAlgorithmID = ASN1.derEncode(containersRC5);
        }
        catch (ASN_Exception anError) {
            throw new JSAFE_UnimplementedException
                ("DER for "+algorithm+" unknown");
        }
        return derAlgorithmID;
    }

}
