/*
 * Reads an ini-format stream line by line and reports each section header, key-value pair and
 * malformed line to an IniParserListener, whose answer to foundError decides whether parsing
 * stops. A static helper, getEncoding, separately inspects a stream's leading [Encoding] section
 * and maps its InputEncoding value to an encoding name that can be passed to the three-argument
 * constructor.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IniParser {
    private InputStream gIniStream;
    private String encoding; // use default encoding if null
    /**
     * When set, every raw line is echoed to standard output before trimming.
     */
    private boolean debug;

    public IniParser(final InputStream istr) {
        this(istr, null, false);
    }
    
    public IniParser(final InputStream istr, final String enc, final boolean debug) {
        gIniStream = istr;
        encoding = enc;
        this.debug = debug;
    }
    
    /**
     * An encoding name the reader rejects falls back to the platform default instead of failing.
     * The stream is not closed here, so the caller owns it.
     */
    public void parseStream(final IniParserListener listener) {
        InputStreamReader r;
        try {
            if (encoding == null) {
                r = new InputStreamReader(gIniStream);
            } else {
                r = new InputStreamReader(gIniStream, encoding);
            }
        } catch (final Exception e) {
            r = new InputStreamReader(gIniStream); // default encoding
        }
        final BufferedReader dis = new BufferedReader(r);
        String line, section = null;
        try {
            while ( null != (line = dis.readLine()) ) {
                if (debug) {
                    System.out.println(line);
                }
                line = line.trim();
                // Lines are trimmed first, so indented comments and whitespace-only lines are
                // skipped too.
                if (line.startsWith(";") || line.length() < 1) {
                    continue;
                }
                if (line.charAt(0) == '[') {
                    // found a section header
                    final int bracketpos = line.lastIndexOf(']');
                    // The last ']' must sit at index 2 or later: "[a]" passes with index 2, while
                    // "[]" or a line with no ']' goes to foundError.
                    if (bracketpos < 2) {
                        if (listener.foundError(this, section, line)) {
                            return;
                        }
                        continue;
                    }
                    line = line.substring(1, bracketpos).trim();
                    // A header holding only spaces, such as "[ ]", is skipped silently and the
                    // previous section stays current.
                    if (0 == line.length()) {
                        continue;
                    }
                    section = line;
                    listener.foundSection(this, section);
                } else {
                    // some other line
                    if (section == null) {
                        // expecting to be in a section
                        if (listener.foundError(this, section, line)) {
                            return;
                        }
                    } else {
                        final int equatepos = line.indexOf('=');
                        // Splits at the first '=', so "a=b=c" yields key a and value b=c; a line
                        // like "=x" or one with no '=' is reported as an error.
                        if (equatepos < 1) {
                            // must have at least 1 character before '='
                            if (listener.foundError(this, section, line)) {
                                return;
                            }
                        } else {
                            final String key = line.substring(0, equatepos).trim();
                            final String value = line.substring(equatepos + 1).trim();
                            listener.foundProperty(this, section, key, value);
                        }
                    }
                }
            }
        } catch (final IOException e) {
            // End on error
        }
    }

	// parse the INI file, looking for an Encoding section, a parse the encoding from that
    // return the correct java encoding or null if none found.
    public static final String getEncoding(final InputStream stream) {
    	try {
			// The header is read as ASCII through the platform's encoding name, whatever the
			// file's real encoding.
			final String parsingEncoding = Platform.getEncodingFor("ASCII");
			final BufferedReader r = new BufferedReader(new InputStreamReader(stream, parsingEncoding));
			String section;
			// Leading blank lines are skipped; the first non-blank line must be exactly [Encoding]
			// after trimming.
			while( (section = r.readLine()) != null){
				if(!section.trim().equals("")) break; // ignore blank lines
			}
			if(section == null) return null;
			section = section.trim();
			if("[Encoding]".equals(section)){
				// Only the line right after the header is checked, so a blank or any other line
				// there means no encoding is found.
				String keyVal = r.readLine();
				if(keyVal != null){
					keyVal = keyVal.trim();
					final int equalPos = keyVal.indexOf('=');
					if(equalPos >= 0){
						final String key = keyVal.substring(0,equalPos).trim();
						if("InputEncoding".equals(key)){
							final String val = keyVal.substring(equalPos + 1).trim();
							return getJavaEncoding(val);
						}
					}
				}
			}
		} catch(final IOException e){
		}
		// An IOException is swallowed and reported as null, the same as a missing encoding.
		return null;
    }
    
    /**
     * Accepts six spellings, compared case-insensitively, and returns null for any other value.
     */
    private static String getJavaEncoding(final String enc) {
    	return ("ISO8859_1".equalsIgnoreCase(enc) ? Platform.getEncodingFor("Latin1") :
    			"ISO8859-1".equalsIgnoreCase(enc) ? Platform.getEncodingFor("Latin1") :
    				"SJIS".equalsIgnoreCase(enc)     ? Platform.getEncodingFor("MS932") :
    					"EUC-JP".equalsIgnoreCase(enc)   ? Platform.getEncodingFor("EUC_JP") :
    						"UTF-8".equalsIgnoreCase(enc)    ? Platform.getEncodingFor("UTF8") :
    							"UTF8".equalsIgnoreCase(enc)     ? Platform.getEncodingFor("UTF8") : null);
    }
}
