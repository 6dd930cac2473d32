package com.pelvaro.client.pnagent.codec;

/**
 * Decodes legacy icon text: each byte is written as two base-32 digits (high digit first) from
 * the alphabet A-Z, 2-7, so 1280 characters give 640 bytes.
 */
public class Base32Codec
{
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * @return the decoded bytes, or null when the length is odd, a character is not a digit of
     *         the alphabet or a digit pair is above 255
     */
    public static byte[] decode(byte[] in)
    {
	if (in == null || (in.length % 2) != 0)
	{
	    return null;
	}

	byte[] out = new byte[in.length / 2];
	for (int i = 0; i < out.length; i++)
	{
	    int high = ALPHABET.indexOf((char)(in[2 * i] & 0xff));
	    int low = ALPHABET.indexOf((char)(in[2 * i + 1] & 0xff));
	    if (high < 0 || low < 0)
	    {
		return null;
	    }

	    int value = high * 32 + low;
	    if (value > 0xff)
	    {
		return null;
	    }
	    out[i] = (byte)value;
	}
	return out;
    }
}
