package com.pelvaro.client.pnagent.codec;

/**
 * Decodes standard (RFC 4648, padded) base64 text such as the IconData of an application list.
 */
public class Base64Codec
{
    private static final String ALPHABET =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Whitespace (line breaks inside the XML element) is skipped.
     *
     * @return the decoded bytes, or null when the text is not valid padded base64
     */
    public static byte[] decode(char[] in)
    {
	if (in == null)
	{
	    return null;
	}

	// Collect the significant characters
	char[] text = new char[in.length];
	int length = 0;
	for (char c : in)
	{
	    if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
	    {
		text[length++] = c;
	    }
	}

	if ((length % 4) != 0)
	{
	    return null;
	}

	int padding = 0;
	if (length > 0 && text[length - 1] == '=')
	{
	    padding++;
	    if (text[length - 2] == '=')
	    {
		padding++;
	    }
	}

	byte[] out = new byte[length / 4 * 3 - padding];
	int outPos = 0;
	for (int i = 0; i < length; i += 4)
	{
	    int bits = 0;
	    for (int j = 0; j < 4; j++)
	    {
		char c = text[i + j];
		int digit;
		if (c == '=' && i + j >= length - padding)
		{
		    digit = 0;
		}
		else
		{
		    digit = ALPHABET.indexOf(c);
		    if (digit < 0)
		    {
			return null;
		    }
		}
		bits = (bits << 6) | digit;
	    }

	    out[outPos++] = (byte)(bits >> 16);
	    if (outPos < out.length)
	    {
		out[outPos++] = (byte)(bits >> 8);
	    }
	    if (outPos < out.length)
	    {
		out[outPos++] = (byte)bits;
	    }
	}
	return out;
    }
}
