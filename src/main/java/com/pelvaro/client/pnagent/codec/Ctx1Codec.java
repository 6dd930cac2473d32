/*
 * Encodes text as capital letters: each character's low byte, then its high byte, is XORed with
 * 0xA5 and folded into a running value, and that value is written as two letters, 'A' plus each
 * nibble. Both methods give the same output, four letters per character.
 */
package com.pelvaro.client.pnagent.codec;

public class Ctx1Codec
{
    public static String encodeString(String in)
    {
	int x = 0;
	String out = "";
	char c, first, c1;
	int length = in.length();
	for (int i=0; i<length; i++)
	{
	    c = in.charAt(i);

	    // Character least sig byte
	    x ^= (0xff & c) ^ 0x00A5;
	    // For "A": x = 0x41 ^ 0xA5 = 0xE4 gives "OE", then 0xE4 ^ 0xA5 = 0x41 gives "EB", so the
	    // result is "OEEB".
	    first = (char)((x >> 4 & 0x0F) + 0x41);
	    c1 = (char)((x & 0x0F) + 0x41);
	    out = out + first + c1;
	    
	    // Character most sig byte
	    x ^= ((c >> 8 & 0x00FF) ^ 0x00A5);
	    first = (char)((x >> 4 & 0x0F) + 0x41);
	    c1 = (char)((x & 0x0F) + 0x41);
	    out = out + first + c1;
	}
    	return out;
    }
    
    public static char[] encodeArray(char[] in)
    {
	int x = 0;
	int outPos = 0;
	char c, first;
	int length = in.length;
	char[] out = new char[4*length];
	for (int i=0; i<length; i++)
	{
	    c = in[i];

	    // Character least sig byte
	    x ^= (0xff & c) ^ 0x00A5;
	    first = (char)((x >> 4 & 0x0F) + 0x41);
	    out[outPos++] = first;
	    out[outPos++] = (char)((x & 0x0F) + 0x41);
	    
	    // Character most sig byte
	    x ^= ((c >> 8 & 0x00FF) ^ 0x00A5);
	    first = (char)((x >> 4 & 0x0F) + 0x41);
	    out[outPos++] = first;
	    out[outPos++] = (char)((x & 0x0F) + 0x41);
	}
    	return out;
    }
}
