/*
 * Wraps another ReadWriteICAProfile and forwards every read, write, remove and flush to it, so
 * subclasses override only the calls they change. The typed getters are final and all read through
 * getStringProperty, so overriding that method also changes how long, int, boolean and tristate
 * values are read.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.Util;

public abstract class DelegatingICAProfile implements ReadWriteICAProfile
{
    private ReadWriteICAProfile profile;
    
    public DelegatingICAProfile(ReadWriteICAProfile profile)
    {
        // A null delegate is rejected at construction, so every forwarding call can use it without
        // checking.
        if (profile == null) {
            throw new IllegalArgumentException();
        }
	this.profile = profile;
    }

    public void flush()
    {
	profile.flush();
    }

    public void putProperty(String key, String value)
    {
	profile.putProperty(key, value);
    }
    
    public void putProperty(String metaSection, String section, String key, String value,
			    boolean persistent)
    {
	profile.putProperty(metaSection, section, key, value, persistent);
    }
    
    public void removeProperty(String key)
    {
	profile.removeProperty(key);
    }
    
    public void removeProperty(String metaSection, String section, String key,
			       boolean persistent)
    {
	profile.removeProperty(metaSection, section, key, persistent);
    }
    
    public String [] getKeys(String metaSection, String section)
    {
	return profile.getKeys(metaSection, section);
    }

    public boolean isKey(String key)
    {
	return profile.isKey(key);
    }

    public boolean isKey(String metaSection, String section, String key)
    {
	return profile.isKey(metaSection, section, key);
    }

    public String getStringProperty(String key, String defaultValue)
    {
	return profile.getStringProperty(key, defaultValue);
    }
    
    public String getStringProperty(String metaSection, String section, String key,
				    String defaultValue)
    {
	return profile.getStringProperty(metaSection, section, key, defaultValue);
    }
    
    public final long getLongProperty(String key, int radix, long defaultValue)
    {
	String s = getStringProperty(key, null);
	// A missing key returns defaultValue directly; otherwise the text, radix and default are
	// passed to Util.parseLong.
	return (s != null) ? Util.parseLong(s, radix, defaultValue) : defaultValue;
    }

    public final long getLongProperty(String metaSection, String section, String key,
				      int radix, long defaultValue)
    {
	String s = getStringProperty(metaSection, section, key, null);
	// Same lookup as the unsectioned form, but scoped to a meta section and a section.
	return (s != null) ? Util.parseLong(s, radix, defaultValue) : defaultValue;
    }

    public final int getIntProperty(String key, int radix, int defaultValue)
    {
	// The long result is narrowed by a cast that keeps its low 32 bits, so a long of 4294967297
	// becomes 1.
	return (int)getLongProperty(key, radix, defaultValue);
    }

    public final int getIntProperty(String metaSection, String section, String key,
				    int radix, int defaultValue)
    {
	return (int)getLongProperty(metaSection, section, key, radix, defaultValue);
    }
    
    public final boolean getBooleanProperty(String key, boolean defaultValue)
    {
	String s = getStringProperty(key, null);
	// Only text that is present is parsed; an absent key returns defaultValue without calling
	// Util.parseBoolean.
	return (s != null) ? Util.parseBoolean(s, defaultValue) : defaultValue;
    }

    public final boolean getBooleanProperty(String metaSection, String section, String key,
					    boolean defaultValue)
    {
	String s = getStringProperty(metaSection, section, key, null);
	return (s != null) ? Util.parseBoolean(s, defaultValue) : defaultValue;
    }
    
    public final Boolean getTristateProperty(String key)
    {
	String s = getStringProperty(key, null);
	// Unlike the other getters, a missing key's null is passed straight to Util.parseTristate,
	// which decides the result.
	return Util.parseTristate(s);
    }

    public final Boolean getTristateProperty(String metaSection, String section, String key)
    {
	String s = getStringProperty(metaSection, section, key, null);
	return Util.parseTristate(s);
    }
}
