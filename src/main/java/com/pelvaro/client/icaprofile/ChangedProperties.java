/*
 * Records pending profile edits and merges them into an INI-style text stream. Edits are kept per
 * lower-cased meta name, then per section and per key, with sections and keys matched
 * case-insensitively through CaseFoldString and a marker value standing for deletion. flush copies
 * the existing text line by line, rewriting or dropping keys that have edits and removing each
 * edit it applies. It then appends new keys for the sections it saw, then whole new sections, and
 * finally discards that meta's edits.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.util.CaseFoldString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

@SuppressWarnings({"rawtypes", "unchecked"})
class ChangedProperties
{
    private final Hashtable sections = new Hashtable();
    // Shared line separator, set on first construction; it falls back to "\n" when the system
    // property cannot be read.
    private static String newline;
  
    // Deletion marker, tested by reference with ==, so its identity and not only its content marks
    // a delete.
    private static final String DELETED = "\0";
    
    public ChangedProperties()
    {
	if (newline == null) {
	    try {
		newline = System.getProperty("line.separator", "\n");
	    } 
	    catch (SecurityException e) {
		newline = "\n";
	    }
	}
    }
    
    public boolean isChanged()
    {
	return !sections.isEmpty();
    }
    
    public boolean isChanged(String meta)
    {
	Hashtable h = getMeta(meta, false);
	return (h != null) && !h.isEmpty();
    }
	
    private Hashtable getMeta(String meta, boolean create)
    {
	String s = meta.toLowerCase();
	Hashtable h = (Hashtable)sections.get(s);
	if (create && h == null) {
	    h = new Hashtable();
	    sections.put(s, h);
	}
	return h;
    }
    
    private static Hashtable getSection(Hashtable meta, String section, boolean create)
    {
	return getSection(meta, new CaseFoldString(section), create);
    }

    private static Hashtable getSection(Hashtable meta, CaseFoldString section, boolean create)
    {
	Hashtable h = (Hashtable)meta.get(section);
	if (create && h == null) {
	    h = new Hashtable();
	    meta.put(section, h);
	}
	return h;
    }

    private static String getValue(Hashtable section, CaseFoldString key)
    {
	return (String)section.get(key);
    }

    private void removeMeta(String meta)
    {
	sections.remove(meta.toLowerCase());
    }

    private static void removeSection(Hashtable meta, String section)
    {
	removeSection(meta, new CaseFoldString(section));
    }

    private static void removeSection(Hashtable meta, CaseFoldString section)
    {
	meta.remove(section);
    }

    private static void removeValue(Hashtable section, CaseFoldString key)
    {
	section.remove(key);
    }

    void put(String meta, String section, String key, String value)
    {
	// A null value is stored as the marker, so put with null deletes the key just as remove does.
	String s = (value == null) ? DELETED : value;
 	Hashtable h = getSection(getMeta(meta, true), section, true);
	h.put(new CaseFoldString(key), s);
    }
    
    void remove(String meta, String section, String key)
    {
	put(meta, section, key, DELETED);
    }

    void flush(String metaName, BufferedReader in, PrintWriter out)
    {
	try {
	    Hashtable meta = getMeta(metaName, true);
	    String line;		// string being output
	    String sectionName = ""; 	// name of the current section
	    Hashtable section = null;	// properties of the current section; null means no changes to this section
	    int blank = 0;
	    String pending_section = null;
	    String pending_comments = "";
	    
	    for (line = in.readLine(); line != null; line = in.readLine())
	    {
		String saved_line = line;
		// Everything from the first ';' is treated as a comment and kept aside so that a rewritten
		// key line can carry it.
		int commentpos = line.indexOf(';');
		String comment;
		if (commentpos >= 0) {
		    comment = line.substring(commentpos);
		    line = line.substring(0, commentpos);
		}
		else {
		    comment = "";
		}
		line = line.trim();
		
		if (line.length() == 0)
		{
		    // Lines after a section header are held until a key line is kept. If the next header
		    // arrives first, the previous header and its held lines are dropped, unless new keys
		    // are written for that section.
		    if (pending_section != null) {
			pending_comments += saved_line+newline;
			line = null;
			continue;
		    }
		    
		    // Blank lines are only counted, and are written just before some later output, so
		    // blank lines at the end of the input are never copied.
		    if (saved_line.trim().length() == 0) {
			line = null;
			blank += 1;
			continue;
		    }
		    else {
			// comment-only line is written through unchanged
			line = saved_line;
		    }
		}
		else
		{
		switch (line.charAt(0))
		{
		case '[':
		    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< SECTION

		    if (section != null) {
			// The previous header is still held only if none of its key lines were kept; it is
			// written now only when non-deleted new keys will follow it, otherwise the empty
			// section disappears.
			if (pending_section != null && hasAdditions(section)) {
			    while (blank > 0) {
				out.println();
				blank -= 1;
			    }
			    out.print(pending_section+newline+pending_comments);
			}
			writeSection(out, section, null);
			removeSection(meta, sectionName);
		    }
		    int endpos = line.indexOf(']');
		    // endpos >= 2 requires a name of at least one character, as in "[a]".
		    if (endpos >= 2) {
			sectionName = line.substring(1, endpos);
			section = getSection(meta, sectionName, false);
		    }

		    line = null;
		    // Every header starts out held; it is written with its held lines once a key line
		    // under it is kept or new keys appear.
		    pending_section = saved_line;
		    pending_comments = "";
		    break;
		    
		default:
		    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< NAME/VALUE
		    
		    int eqpos = line.indexOf('=');
		    if (eqpos < 0) {
			line = saved_line;
			break;
		    }
		    CaseFoldString key = new CaseFoldString(line.substring(0,eqpos).trim());
		    // Keys with no edit, or in a section that has no edits, are copied unchanged.
		    String value = (section == null) ? null : getValue(section, key);
		    if (value == null) {
			line = saved_line;
		    }
		    else if (value == DELETED) {
			line = null;
		    }
		    else {
			// An edited key is rebuilt as key=value plus its original comment, losing the spacing:
			// "  x = 1 ;c" with the edit x=2 becomes "x=2;c".
			line = key+"="+value+comment;
		    }
		    if (section != null) {
			// Removing the applied edit stops it from being appended again when the section ends.
			removeValue(section, key);
		    }
		    
		    if (line != null && pending_section != null) {
			line = pending_section+newline+pending_comments+line; // flush pending section + comments if we know its not empty
			pending_section = null;
			pending_comments = "";
		    }
		    break;
		} // end switch (line.charAt())
		}

		if (line == null) {
		    continue;
		}
		while (blank > 0) {
		    out.println();
		    blank -= 1;
		}
		out.println(line);
		
	    } // end for (line = in.readLine(); line != null; line = in.readLine())

	    // The last section of the input is closed the same way as at a new header, then sections
	    // never seen in the input are appended.
	    if (section != null) {
		if (pending_section != null && hasAdditions(section)) {
		    while (blank > 0) {
			out.println();
			blank -= 1;
		    }
		    out.print(pending_section+newline+pending_comments);
		}
		writeSection(out, section, null);
		removeSection(meta, sectionName);
	    }
	    writeSections(out, meta);
	    removeMeta(metaName);
	}
	catch (IOException e)
	{
	}
    }
    
    private static boolean hasAdditions(Hashtable section)
    {
	// True when at least one edit is a real value; a section holding only deletions adds nothing.
	Enumeration e = section.elements();
	while (e.hasMoreElements()) {
	    if (e.nextElement() != DELETED) {
		return true;
	    }
	}
	return false;
    }

    private static void writeSections(PrintWriter out, Hashtable meta)
	throws IOException
    {
	// write out any sections that weren't found
	Enumeration e = meta.keys();
	while (e.hasMoreElements()) {
	    CaseFoldString sectionName = (CaseFoldString)e.nextElement();
	    Hashtable section = (Hashtable)meta.get(sectionName);
	    if (section != null && !section.isEmpty()) {
		writeSection(out, section, sectionName.toString());
		removeSection(meta, sectionName);
	    }
	}
    }
    
    private static void writeSection(PrintWriter out, Hashtable section, String sectionName)
	throws IOException
    {
	Enumeration e = section.keys();
	while (e.hasMoreElements()) {
	    CaseFoldString key = (CaseFoldString)e.nextElement();
	    String value = getValue(section, key);
	    if (value == DELETED) {
		continue;
	    }
	    // The header, with a blank line before it, is written only before the first non-deleted
	    // key, so a section holding only deletions writes nothing.
	    if (sectionName != null) {
		// this is the first property for a new section
		out.println();
		out.println("["+sectionName+"]");
		sectionName = null;
	    }
	    out.println(key+"="+value);
	}
    }

}
