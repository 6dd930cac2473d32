package com.rsa.jsafe;

import java.io.Serializable;

/**
 * The <i>JA_NoDigest</i> class is an implementation of the
 * <i>JA_AlgaeDigest</i> interface.  It is used to create
 * no-op digest objects.  It looks and behaves like
 * a normal digest object except that no operations
 * actually take place.
 */
public class JA_NoDigest
extends JSAFE_Object
implements JA_AlgaeDigest, Cloneable, Serializable
{
    /**
     * No instantiation parameters are allowed to <i>JA_NoDigest</i>.
     */
    public JA_NoDigest()
    {}

    /**
     * Only null or an empty array constructs; any other array throws here.
     */
    JA_NoDigest(int[] instParams)throws JSAFE_InvalidParameterException
    {
        this.setInstantiationParameters(instParams);
    }
    
    /**
     * There should be no parameters.
     * 
     * @param p The provided parameters
     * @exception JSAFE_InvalidParameterException If the parameters are wrong for this algae.
     */
    public void setInstantiationParameters(int[] p)throws JSAFE_InvalidParameterException
    {
        // Null and a zero-length array both mean no parameters. No state is kept, so repeated
        // calls do nothing.
        if(p != null && p.length != 0)
            throw new JSAFE_InvalidParameterException("Wrong Number of parameters: expected none.");
    }
        
    /**
     * Return the parameters that were used to instantiate this algae.  Since
     * we know there aren't any, ever, this is pretty easy.
     * 
     * @return an empty array
     */
    public int[] getInstantiationParameters()
    {
        // A new array is returned on every call, so changing it cannot affect other callers.
        return(new int[0]);
    }

    /**
     * Return the name of this algorithm.
     * 
     * @return "NoDigest"
     */
    public String getAlgorithm()
    {
        return("NoDigest");
    }
    
    /**
     * Do nothing
     * 
     * @param encodedParameters ignored
     * @param offset ignored
     */
    public void setAlgorithmBER(byte[] encodedParameters, int offset)
    {}
    
    /**
     * Return null because no algorithm parameters
     * 
     * @return null
     */
    public byte[] getDERAlgorithmID()
    {
        return(null);
    }
    
    /**
     * Just return 0
     * 
     * @return 0
     */
    public int getBlockSize()
    {
        return(0);
    }
    
    /**
     * Just return 0
     * 
     * @return 0
     */
    public int getPadSize()
    {
        return(0);
    }

    /**
     * Just return 0
     * 
     * @return 0
     */
    public int getDigestSize()
    {
        return(0);
    }
    
    /**
     * Just return 0
     * 
     * @return 0
     */
    public int getEncodedDigestSize()
    {
        return(0);
    }
    
    /**
     * Do nothing
     */
    public void digestInit()
    {}
    
    /**
     * Just do nothing since nothing is consumed by a digest
     * 
     * @param input ignored
     * @param inOffset ignored
     * @param inLen ignored
     */
    public void digestUpdate(byte[]  input, int inOffset, int inLen)
    {}
    
    /**
     * Do nothing, but return 0
     * 
     * @param output ignored
     * @param outOffset ignored
     * @return 0
     */
    public int digestFinal(byte[]  output, int outOffset)
    {
        // Nothing is written to output. The 0 agrees with getDigestSize, so a caller that advances
        // outOffset by the result leaves it unchanged.
        return(0);
    }

    public int derEncode(byte[] digest, int digestOffset, byte[] buffer, int bufferOffset)
    {
        // Neither buffer is read or written, and the 0 bytes encoded agree with
        // getEncodedDigestSize.
        return(0);
    }
    
    /**
     * Clones perfectly every time.
     * 
     * @return The cloned JA_NoDigest
     */
    public Object clone()throws CloneNotSupportedException
    {
        // There is no state to copy, so a fresh instance is an exact copy and super.clone() is not
        // needed.
        return(new JA_NoDigest());
    }
    
    /**
     * Do nothing.
     */
    public void clearSensitiveData()
    {}
}
