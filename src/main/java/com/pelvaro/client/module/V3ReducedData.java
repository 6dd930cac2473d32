package com.pelvaro.client.module;

/** 
 * <PRE>
 * This class is used to signify the finished compression coder output.
 * </PRE>
 */
public class V3ReducedData {
	public int		nrOfBytesGenerated;
	public int		nrOfBytesConsumed;
}
