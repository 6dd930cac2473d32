/*
 * Mutable result holder for one expansion: output bytes from start for length, plus how many input
 * bytes were consumed.
 */
package com.pelvaro.client.module;

public class V3ExpandedData
{
	public byte[]	data;
	public int		length;
	public int		start;
	public int		nrOfBytesConsumed;
}
