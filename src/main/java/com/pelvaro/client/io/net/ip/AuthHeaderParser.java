/*
 * Parses an authentication challenge header in one pass over its characters. A few flags decide
 * whether the next characters build a scheme name, a parameter key or a value. The result is held
 * in schemes, which maps each scheme name to a map of its parameters. getSchemes and
 * getSchemeParams return read-only views of it.
 */
package com.pelvaro.client.io.net.ip;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Splits an authentication challenge header into scheme names and, per scheme, a map of parameter
 * names to values. A name without '=', or a bare token ending in '=' padding, maps to null.
 */
public class AuthHeaderParser {
	Map schemes;
	String authHeader;

	AuthHeaderParser(String rawHeader) {
		this.authHeader = rawHeader;
		parse();
	}

	/**
	 * Hand-coded parser; the parse state is kept in a few boolean flags.
	 */
	void parse() {
		schemes = new HashMap();
		char[] input = authHeader.toCharArray();
		
		StringBuffer schemeBuf = new StringBuffer();
		String currentScheme = "";
		StringBuffer keyBuf = new StringBuffer();	
		String currentKey = "";
		StringBuffer valueBuf = new StringBuffer();
		StringBuffer quotedValueBuf = new StringBuffer();
		
		boolean buildingScheme = true;
		boolean buildingKey = false;
		boolean buildingValue = false;
		boolean inQuotes = false;

		// An empty header skips the loop and leaves the map empty. The flush at the end does not
		// index the array then, because both of its tests fail first.
		for (int i=0,l=input.length;i<l;i++) {
			char c = input[i];
			
			// While in quotes, spaces, commas and '=' do not end a token. The closing quote moves
			// the quoted text into valueBuf.
			if (c == '"') {
				if (inQuotes) {
					inQuotes = false;
					valueBuf.append(quotedValueBuf.toString());
					quotedValueBuf.setLength(0);
				} else {
					inQuotes = true;
				}
			} else if (inQuotes) {
				quotedValueBuf.append(c);				
			} else if (c == '=') {
				// An '=' inside a key that is followed by the end, another '=', a space or a comma
				// is padding. For example "Negotiate abc==" stores key "abc==" with a null value.
				if (buildingKey && (i + 1 == l || input[i + 1] == '=' || input[i + 1] == ' ' || input[i + 1] == ',')) {
					// Trailing padding of a bare token, such as a base64 challenge, stays in it.
					keyBuf.append(c);
				} else if (buildingKey) {
					buildingKey = false;
					currentKey = keyBuf.toString();
					keyBuf.setLength(0);	
					buildingValue = true;						
				} else if (buildingScheme) { // the text read so far is a key, not a scheme
					buildingScheme = false;
					currentKey = schemeBuf.toString();
					schemeBuf.setLength(0);
					buildingValue = true;
				} else if (buildingValue) {
					valueBuf.append(c);
				}	
			} else if (c == ' ' || c == ',') {
				// Leading or repeated separators arrive with an empty buffer and are ignored.
				if (buildingScheme) {
					if (schemeBuf.length()>0) {
						buildingScheme = false;
						currentScheme = schemeBuf.toString();
						schemeBuf.setLength(0);
						schemes.put(currentScheme, new HashMap());
						buildingKey = true;
					}
				} else if (buildingKey) {
					if (keyBuf.length()>0) {
						buildingKey = false;
						currentKey = keyBuf.toString();
						keyBuf.setLength(0);
						Map m = (Map)schemes.get(currentScheme);
						m.put(currentKey, null);
						buildingValue = true;
					}
				} else if (buildingValue) {
					String value = valueBuf.toString();
					valueBuf.setLength(0);
					Map m = (Map)schemes.get(currentScheme);
					m.put(currentKey, value);
					buildingKey = true;
				}
				// After a comma the next word is read as a scheme name. If '=' follows it, the
				// branch above turns it into a key under the current scheme. So 'Basic realm="x",
				// charset="y"' gives Basic with realm x and charset y.
				if (c==',') {
					buildingScheme = true;
					buildingKey = false;
					buildingValue = false;
				}
			} else {
				if (buildingScheme) {
					schemeBuf.append(c);
				} else if (buildingKey) {
					keyBuf.append(c);
				} else if (buildingValue) {
					valueBuf.append(c);
				}
			}
		}
		
		// Tokens still open at the end of the header are stored here, since no separator followed
		// them.
		if (schemeBuf.length() > 0) {
			currentScheme = schemeBuf.toString();
			schemeBuf.setLength(0);
			schemes.put(currentScheme, new HashMap());
		}
		
		if (keyBuf.length() > 0) {
			currentKey = keyBuf.toString();
			Map m = (Map)schemes.get(currentScheme);
			m.put(currentKey, null);
		}
		
		// The quote test stores an empty quoted value at the end, so 'realm=""' maps realm to ""
		// instead of dropping it.
		if (valueBuf.length() > 0 || (buildingValue && !inQuotes && input[input.length - 1] == '"')) {
			String value = valueBuf.toString();
			Map m = (Map)schemes.get(currentScheme);
			m.put(currentKey, value);
		}
	}
	
	public Set getSchemes() {
		return Collections.unmodifiableSet(schemes.keySet());
	}

	/**
	 * For an unknown scheme the lookup is null, and Collections.unmodifiableMap throws
	 * NullPointerException.
	 */
	public Map getSchemeParams(String scheme) {
		Map m = (Map)schemes.get(scheme);
		return Collections.unmodifiableMap(m);
	}
	
	public String getRawHeader() {
		return authHeader;
	}

}
