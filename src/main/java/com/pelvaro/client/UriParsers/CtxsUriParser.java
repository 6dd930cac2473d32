package com.pelvaro.client.UriParsers;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base for the receiver URI parsers: parses the URI and splits its query into still-encoded
 * key/value pairs. Subclasses call parseQueryMap themselves once their defaults are set.
 */
public abstract class CtxsUriParser implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected URI m_uri;
	protected String m_uriString;
	/**
	 * Keys and values as they appear in the raw query, in URI order; a later duplicate key
	 * replaces an earlier one. A key without "=" maps to "".
	 */
	protected Map<String, String> m_queryStringMap;

	public CtxsUriParser(String uriString) throws URISyntaxException
	{
		m_uriString = uriString;
		m_uri = new URI(uriString);
		m_queryStringMap = new LinkedHashMap<String, String>();

		String query = m_uri.getRawQuery();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				if (pair.length() == 0)
				{
					continue;
				}
				int equals = pair.indexOf('=');
				if (equals < 0)
				{
					m_queryStringMap.put(pair, "");
				}
				else
				{
					m_queryStringMap.put(pair.substring(0, equals), pair.substring(equals + 1));
				}
			}
		}
	}

	/**
	 * Reads the subclass's fields from m_queryStringMap.
	 */
	protected abstract void parseQueryMap() throws URISyntaxException;

	/**
	 * Returns the entry's value URL-decoded as UTF-8 ("%20" and "+" become a space).
	 */
	protected String getUTF8EncodedValue(Map.Entry<String, String> entry)
	{
		try
		{
			return URLDecoder.decode(entry.getValue(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always supported
			return entry.getValue();
		}
	}
}
