/*
 * Decides whether a "host:port" string matches a proxy bypass list. Each entry is tried in turn as
 * an exact name, a prefix, a '*' pattern and a suffix, and the first match returns true. An entry
 * containing ':' is compared against host and port, and otherwise against the host alone.
 */
package com.pelvaro.client.io.net.ip;

import java.util.StringTokenizer;

public class BypassProxyHosts {
	private String exceptionList;

	public BypassProxyHosts(String exceptions)
	{
		exceptionList = exceptions;
	}

	public boolean checkBypassList(String urlString)
	{
		// urlString must contain ':'. Without one, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		String server = urlString.substring(0, urlString.indexOf(":")).toLowerCase().trim();
		String port = urlString.substring(urlString.indexOf(":") + 1).toLowerCase().trim();

		if ((exceptionList == null)||(exceptionList.length() == 0))
			return false;
		boolean flag = true;
		// a list entry with '>' bypasses hosts without a domain part
		if ((exceptionList.indexOf(">") > 0)&&(server.indexOf(".") == -1))
			return flag;
		if ((exceptionList.indexOf(";") > 0) || (exceptionList.indexOf(",") > 0))
		{
			StringTokenizer st = null;

			// When the list has ';' it is split only on ';', so a list that mixes both keeps
			// ','-joined names together in one entry.
			if (exceptionList.indexOf(";") > 0)
				st = new StringTokenizer(exceptionList, ";");
			else
				st = new StringTokenizer(exceptionList, ",");

			String nameList[] = new String[st.countTokens()];

			int count = 0;
			while (st.hasMoreTokens())
				nameList[count++] = st.nextToken();

			int length = nameList.length;
			for (int i = 0; i < length; i++)
			{
				String nl = nameList[i].toLowerCase().trim();
				// The entry "proxy.lan:8080" is compared with "host:port", while "proxy.lan" is
				// compared with the host alone.
				if (nl.indexOf(":") == -1)
					urlString = server;
				else
					urlString = server + ":" + port;

				if (checkForName(nl, urlString)
						|| checkForProtocol(nl, urlString)
						|| ((nl.indexOf("*") >= 0) && checkForWildcard(nl, urlString))
						|| checkForWildcard_NS(nl, urlString))
					return flag;
			}

			return false;

		}
		String nl = exceptionList.toLowerCase().trim();
		if (nl.indexOf(":") != -1)
			urlString = server + ":" + port;
		else
			urlString = server;

		
		flag = checkForName(nl, urlString);

		if (!flag)
			flag = checkForProtocol(nl, urlString);

		if ((!flag) && (nl.indexOf("*") >= 0))
			flag = checkForWildcard(nl, urlString);

		if (!flag)
			flag = checkForWildcard_NS(nl, urlString);

		return flag;
	}

	private boolean checkForName(String name, String urlString)
	{ // if the server name and port are same
		if (urlString.equals(name))
			return true;

		return false;
	}

	private boolean checkForProtocol(String name, String urlString)
	{ // if the server name starts with the given prefix

		if (urlString.startsWith(name))
			return true;

		return false;
	}

	private boolean checkForWildcard(String name, String urlString)
	{
		boolean flag = true;
		boolean lastStarBypass = false;

		// A single leading star is a suffix test: "*.lan" matches "pc.lan".
		if (name.lastIndexOf("*") == 0)
		{ // Begins with *
			name = name.substring(1);
			if (!urlString.endsWith(name))
				flag = false;
		}
		else
		{
			// When there are several stars and the last character is one, that star is dropped and
			// the last remaining part does not have to end the name.
			if ((name.lastIndexOf("*") != name.indexOf("*"))
					&& (name.lastIndexOf("*") == name.trim().length() - 1))
			{ // last star
				name = name.substring(0, name.length() - 1);
				lastStarBypass = true;
			}

			if (name.indexOf("*") == name.trim().length() - 1)
			{ // End with *
				name = name.substring(0, name.indexOf("*"));
				if (!urlString.startsWith(name))
					flag = false;
			}
			else
			{ // parts separated by *, each must occur in the name
				// Each part between stars must appear somewhere in the name, in any order. Unless
				// lastStarBypass is set, the last part must also end it. "a*b" matches "xaxb" but
				// not "xbxa".
				StringTokenizer t = new StringTokenizer(name, "*");
				int tokenCount = t.countTokens();
				int tokenIndex = 0;
				while (t.hasMoreTokens())
				{
					tokenIndex++;
					String nextToken = t.nextToken();
					if (urlString.indexOf(nextToken) != -1)
					{
						// the last of several parts must end the name unless a trailing * was stripped
						if ( (lastStarBypass || (tokenCount <= 1) || (tokenIndex != tokenCount))
								|| urlString.endsWith(nextToken) )
							flag = true;
						else
						{
							flag = false;
							break;
						}
					}
					else
					{
						flag = false;
						break;
					}
				}

			}
		}

		return flag;
	}

	// Check for a domain suffix
	private boolean checkForWildcard_NS(String name, String urlString)
	{
		// Any entry that ends the name matches, so ".lan" matches "pc.lan".
		if (urlString.endsWith(name))
			return true;

		return false;
	}
}
