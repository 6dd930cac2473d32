/*
 * Holds profile properties purely in memory, in two stores: a three-level Hashtable tree from meta
 * to section to key, and a flat table for plain keys. Every public accessor accepts either a
 * compound key of the form meta.section.key, which splitString breaks up so it reaches the tree,
 * or separate meta, section and key arguments. Names are trimmed and wrapped in CaseFoldString
 * before any lookup. The typed getters read a string first and then parse it through Util with the
 * caller's default, and any call with the persistent flag set throws IllegalArgumentException.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.Util;
import com.pelvaro.client.util.CaseFoldString;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This ICAProfile implementation stores all properties in the heap.
 * When saving these properties to disk cannot be achieved, they will be lost.
 *
 * @see com.pelvaro.client.icaprofile.FileBasedICAProfile
 */
public class LightweightICAProfile implements ReadWriteICAProfile {
    /**
     * Maps meta to a section table, which maps section to a key table holding string values;
     * removeProperty drops tables that become empty.
     */
    private Hashtable metaTable = new Hashtable();

    //This table is used to store properties which have no compund key
    // such keys have no namespace, ie. simple property names
    // Examples:  usecapsprotocol, wfcrtf
    private Hashtable miscTable = new Hashtable();

    /**
     * With create false a missing meta yields null and nothing is added, so lookups never grow the
     * tree.
     */
    private Hashtable getSectionTable(final CaseFoldString meta, final boolean create) {
        Hashtable sectionTable = (Hashtable) metaTable.get(meta);
        if (sectionTable == null) {
            if (create) {
                sectionTable = new Hashtable();
                metaTable.put(meta, sectionTable);
            }
        }
        return sectionTable;
    }

    /**
     * Same contract one level down, for sections within a meta.
     */
    private Hashtable getBaseTable(final Hashtable sectionTable, final CaseFoldString section, final boolean create) {
        Hashtable baseTable = (Hashtable) sectionTable.get(section);
        if (baseTable == null) {
            if (create) {
                baseTable = new Hashtable();
                sectionTable.put(section, baseTable);
            }
        }
        return baseTable;
    }

    //strings may be compound strings, of the following forms:
    //  MA.A.a  ==> <meta><section><key>
    StringSplitter splitString(final String compoundKey) {
    	// Splits at the first and last dot, so the section may itself contain dots:
    	// "user.Main.Key" gives user, Main and Key, and "a.b.c.d" gives a, b.c and d. Fewer than
    	// two dots, or a leading dot, yields null.
    	final int firstDot = compoundKey.indexOf(SEPCHAR);
    	final int lastDot = compoundKey.lastIndexOf(SEPCHAR);
    	if(firstDot > 0 && lastDot > firstDot){
    		final String meta = compoundKey.substring(0,firstDot);
    		final String section = compoundKey.substring(firstDot + 1, lastDot);
    		final String key = compoundKey.substring(lastDot + 1);
    		return new StringSplitter(meta, section, key);
    	} else {
    		return null;
    	}
    }

    // check for a string representing a [section] with many key=value lines.
    // returns a StringSplitter where meta and section are set and key is null.
    private StringSplitter checkNewSection(final String compoundKey){
    	// Needs a dot after the first character; putProperty calls it only once splitString has
    	// returned null, so "user.Main" gives meta user and section Main.
    	final int firstDot = compoundKey.indexOf(SEPCHAR);
    	if(firstDot > 0){
    		final String meta = compoundKey.substring(0, firstDot);
    		final String section = compoundKey.substring(firstDot + 1, compoundKey.length());
    		return new StringSplitter(meta, section, null);
    	} else {
    		return null;
    	}
    }

    /**
     * Nothing to save, since properties here live only on the heap.
     */
    public void flush() {}

    public void putProperty(final String meta, final String section, String key, final String value, final boolean persistent) {
    	// Subclasses that persist data call this with false and keep their own record of changes.
    	if (persistent) {
    		throw new IllegalArgumentException("LightweightICAProfile does no persistent storage");
    	}

    	// "clearpassword" is stored under the "password" key
    	if("clearpassword".equalsIgnoreCase(key)){
    		key = "password";
    	}

    	// The rename comes before the null check, so clearpassword and password always address the
    	// same entry.
    	if ((meta == null) || (section == null) || (key == null)) {
    		return;
    	}

        // A null value means removal, the same as calling removeProperty.
        if (value == null) {
            removeProperty(meta, section, key, false);
        } else {
            final CaseFoldString m = new CaseFoldString(meta.trim());
            final CaseFoldString s = new CaseFoldString(section.trim());
            final CaseFoldString k = new CaseFoldString(key.trim());
            final Hashtable sectionTable = getSectionTable(m, true);
            final Hashtable baseTable = getBaseTable(sectionTable, s, true);
            // The value is stored untrimmed; only meta, section and key are trimmed.
            baseTable.put(k, value);
        }
    }

    public void putProperty(final String key, final String value) {
    	if (key == null) {
    		return;
    	}
    	final String trimmed = key.trim();
    	StringSplitter sp;
    	// Compound keys go to the tree: "user.Main.Key" is stored under meta user, section Main,
    	// key Key.
    	if( (sp = splitString(trimmed)) != null){
    		this.putProperty(sp.meta, sp.section, sp.key, value, false);
    		return;
    	}

    	// A key with one dot names a whole section and the value lists keys: "user.Main" with
    	// "a,b" sets a and b there to the empty string, leaving other keys in that section
    	// untouched.
    	if( value != null && (sp = checkNewSection(trimmed)) != null){
    		// initialize each listed key with the value ""
    		final StringTokenizer stk = new StringTokenizer(value,",");
    		while(stk.hasMoreTokens()){
    			this.putProperty(sp.meta, sp.section, stk.nextToken(), "", false);
    		}
    		return;
    	}
        // If we get this far, the key is not compound, we handle misc properties here
        // Examples:  usecaps
    	if (value == null) {
            // a null value removes the property
            this.removeProperty(trimmed);
        } else {
            // Plain keys live in the flat table; a null value for a single-dot key also reaches
            // this branch and removes from the flat table, not the tree.
            final CaseFoldString k = new CaseFoldString(trimmed);
            miscTable.put(k, value);
        }

    }

    public void removeProperty(final String meta, final String section, final String key, final boolean persistent) {
    	if (persistent) {
    		throw new IllegalArgumentException("LightweightICAProfile does no persistent storage");
    	}

    	if (key == null || meta == null || section == null) {
    		return;
    	}

    	final CaseFoldString m = new CaseFoldString(meta.trim());
    	final Hashtable sectionTable = getSectionTable(m, false);
    	if (sectionTable == null) {
    		return;
    	}
    	final CaseFoldString s = new CaseFoldString(section.trim());
    	final Hashtable baseTable = getBaseTable(sectionTable, s, false);
    	if (baseTable == null) {
    		return;
    	}
    	final CaseFoldString k = new CaseFoldString(key.trim());
    	baseTable.remove(k);
    	// Empty key and section tables are dropped in turn, so a meta with no keys left disappears
    	// and getKeys then returns null for it.
    	if (baseTable.isEmpty()) {
    		sectionTable.remove(s);
    	}
    	if (sectionTable.isEmpty()) {
    		metaTable.remove(m);
    	}
    }

    public void removeProperty(final String key) {
    	if (key == null) {
    		return;
    	}
    	final String trimmed = key.trim();
    	final StringSplitter sp;
    	if( (sp = splitString(trimmed)) != null){
    		this.removeProperty(sp.meta, sp.section, sp.key, false);
    		return;
    	}
    	// we reach here if key is not compound
    	// examples are	// usecaps, wfcrtf
    	final CaseFoldString k = new CaseFoldString(trimmed);
    	miscTable.remove(k);
    }


    public String[] getKeys(final String meta, final String section) {
		String[] keys = (String[]) null;

		// Returns null, not an empty array, when meta or section is null or absent; key order
		// follows the Hashtable, not the file.
		if((meta!=null) && (section!=null)) {
			final CaseFoldString m = new CaseFoldString(meta.trim());
			final Hashtable sectionTable = getSectionTable(m, false);
			if(sectionTable!=null) {
				final CaseFoldString s = new CaseFoldString(section.trim());
				final Hashtable baseTable = getBaseTable(sectionTable, s, false);
				if(baseTable!=null) {
					final Enumeration e;
					final int size;
					// Keys and size are read together under the table's own lock.
					synchronized(baseTable) {
						e = baseTable.keys();
						size = baseTable.size();
					}
					keys = new String[size];
					for(int i=0; i<size; i++) keys[i] = ((CaseFoldString) e.nextElement()).toString();
				}
			}
		}
		return keys;
	}

    public boolean isKey(final String key) {
    	boolean result = false;
    	if (key != null) {
    		final String trimmed = key.trim();
    		StringSplitter sp;
    		if( (sp = splitString(trimmed)) != null){
    			result = isKey(sp.meta, sp.section, sp.key);
    		} else {
    			// we reach here if key is not compound
    			// examples are	// usecaps, wfcrtf
    			final CaseFoldString k = new CaseFoldString(trimmed);
    			// A plain key is looked up only in the flat table, never in the tree.
    			result = miscTable.containsKey(k);
    		}
    	}
    	return result;
    }

    public boolean isKey(final String meta, final String section, final String key) {
        boolean result = false;
        if ((meta != null) && (section != null) && (key != null)) {
            final CaseFoldString m = new CaseFoldString(meta.trim());
            final Hashtable sectionTable = getSectionTable(m, false);
            if (sectionTable != null) {
                final CaseFoldString s = new CaseFoldString(section.trim());
                final Hashtable baseTable = getBaseTable(sectionTable, s, false);
                if (baseTable != null) {
                    final CaseFoldString k = new CaseFoldString(key.trim());
                    result = baseTable.containsKey(k);
                }
            }
        }
        return result;
    }

    public String getStringProperty(final String key, final String defaultValue) {
    	String value;
    	// A stored value always wins; the default comes back for a null key or any missing level.
    	if (key != null) {
    		final String trimmed = key.trim();
    		StringSplitter sp;
    		if( (sp = splitString(trimmed)) != null){
    			return this.getStringProperty(sp.meta, sp.section, sp.key, defaultValue);
    		}
    		// we reach here if key is not compound
    		// examples are	// usecaps, wfcrtf
    		final CaseFoldString k = new CaseFoldString(trimmed);
    		value = (String)miscTable.get(k);
    		if (value != null) {
    			return value;
    		}
    	}
    	return defaultValue;
    }

    public String getStringProperty(final String meta, final String section, final String key, final String defaultValue) {
        String value;
        if ((meta != null) && (section != null) && (key != null)) {
            final CaseFoldString m = new CaseFoldString(meta.trim());
            final Hashtable sectionTable = getSectionTable(m, false);
            if (sectionTable != null) {
                final CaseFoldString s = new CaseFoldString(section.trim());
                final Hashtable baseTable = getBaseTable(sectionTable, s, false);
                if (baseTable != null) {
                    final CaseFoldString k = new CaseFoldString(key.trim());
                    value = (String)baseTable.get(k);
                    if (value != null) {
                        return value;
                    }
                }
            }
        }
        return defaultValue;
    }

    public long getLongProperty(final String key, final int radix, final long defaultValue) {
        long result = defaultValue;
        String str;
        if (key != null) {
            final String trimmed = key.trim();
            StringSplitter sp;
            if( (sp = splitString(trimmed)) != null){
            	result = this.getLongProperty(sp.meta, sp.section, sp.key, radix, defaultValue);
            } else {
            	// splitString has already failed, so this call reads the flat table.
            	str = getStringProperty(trimmed, null);
            	if (str != null) {
            		// The caller's default is handed to Util.parseLong as well as used when the
            		// key is absent.
            		result = Util.parseLong(str, radix, defaultValue);
            	}
            }
        }
        return result;
    }

    public long getLongProperty(final String meta, final String section, final String key, final int radix, final long defaultValue) {
        long result = defaultValue;
        String str;
        str = getStringProperty(meta, section, key, null);
        if (str != null) {
            result = Util.parseLong(str, radix, defaultValue);
        }
        return result;
    }

    public int getIntProperty(final String key, final int radix, final int defaultValue) {
        // The long result is narrowed with a cast, which keeps only the low 32 bits of a value
        // outside the int range.
        return (int)getLongProperty(key, radix, defaultValue);
    }

    public int getIntProperty(final String meta, final String section, final String key, final int radix, final int defaultValue) {
        // The meta, section and key are passed on as given, without rebuilding a compound key.
        return (int)getLongProperty(meta, section, key, radix, defaultValue);
    }

    public boolean getBooleanProperty(final String key, final boolean defaultValue) {
        boolean result = defaultValue;
        String str;
        if (key != null) {
            final String trimmed = key.trim();
            StringSplitter sp;
            if( (sp = splitString(trimmed)) != null) {
            	result = getBooleanProperty(sp.meta, sp.section, sp.key, defaultValue);
            } else {
            	str = getStringProperty(trimmed, null);
            	if (str != null) {
            		result = Util.parseBoolean(str, defaultValue);
            	}
            }
        }
        return result;
    }

    public boolean getBooleanProperty(final String meta, final String section, final String key, final boolean defaultValue) {
        boolean result = defaultValue;
        String str;
        str = getStringProperty(meta, section, key, null);
        if (str != null) {
            result = Util.parseBoolean(str, defaultValue);
        }
        return result;
    }

    public Boolean getTristateProperty(final String key) {
        // Unlike the other getters there is no default: an absent or null key gives null,
        // otherwise Util.parseTristate decides.
        Boolean result = null;
        String str;
        if (key != null) {
            final String trimmed = key.trim();
            StringSplitter sp;
            if( (sp = splitString(trimmed)) != null) {
            	result = getTristateProperty(sp.meta, sp.section, sp.key);
            } else {
            	str = getStringProperty(trimmed, null);
            	if (str != null) {
            		result = Util.parseTristate(str);
            	}
            }
        }
        return result;
    }

    public Boolean getTristateProperty(final String meta, final String section, final String key) {
        Boolean result = null;
        String str;
        str = getStringProperty(meta, section, key, null);
        if (str != null) {
            result = Util.parseTristate(str);
        }
        return result;
    }
    
    /**
     * Separator that splitString and checkNewSection use to break compound keys apart.
     */
    private static final char SEPCHAR = '.';
    /**
     * Holds the parts of a split key; key is null when checkNewSection built it, since that form
     * names only a section.
     */
    private class StringSplitter {
    	// compound accelerator string of the form MAK : M:meta A:section K:key
   		public String meta;
	    public String section;
    	public String key;
    	StringSplitter(final String meta, final String section, final String key){
    		this.meta = meta;
    		this.section = section;
    		this.key = key;
		}
   } 
    
}
