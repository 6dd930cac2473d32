/*
 * Layers a local, in-memory set of properties over a read-only base profile, so values stored
 * locally override the base and everything else falls through to it. Each typed getter first asks
 * the base profile with the caller's default, then passes that answer as the default to the
 * inherited local lookup. isKey and the tristate getters instead check the local layer first and
 * ask the base only when it has nothing. Writes always go to the local layer without persistence,
 * and reach the base only when it is a ReadWriteICAProfile.
 */
package com.pelvaro.client.icaprofile;

import java.util.Enumeration;
import java.util.Hashtable;

public class OverrideableICAProfile extends LightweightICAProfile 
{
	/**
	 * Fallback profile for every lookup; it is written to only through the ReadWriteICAProfile
	 * cast in putProperty and removeProperty.
	 */
	protected ReadableICAProfile baseProfile;
	
	public OverrideableICAProfile(ReadableICAProfile baseProfile) 
	{
		this.baseProfile = baseProfile;
	}
	
	public ReadableICAProfile getBaseProfile()
	{
		return baseProfile;
	}

	/**
	 * Merges key names from the base and the local layer, and the Hashtable drops duplicates, so a
	 * key present in both is listed once. The result follows the Hashtable's enumeration order,
	 * not the order of either source. When neither layer has keys it returns null rather than an
	 * empty array.
	 */
	public String[] getKeys(String metaSection, String section) 
	{
		Hashtable keys = new Hashtable();
		
		String[] keyNames = baseProfile.getKeys(metaSection, section);
		int count;
		if (keyNames != null)
		{
			for (count = 0; count < keyNames.length; count++)
			{
				keys.put(keyNames[count], keyNames[count]);
			}
		}
		
		keyNames = super.getKeys(metaSection, section);
		if (keyNames != null)
		{
			for (count = 0; count < keyNames.length; count++)
			{
				keys.put(keyNames[count], keyNames[count]);
			}
		}
		
		if (keys.size() > 0)
		{
			Enumeration keyEnum = keys.keys();
			keyNames = new String[keys.size()];
			count = 0;
			while (keyEnum.hasMoreElements())
			{
				keyNames[count] = (String)keyEnum.nextElement();
				count++;
			}
		}
		else
		{
			keyNames = null;
		}
		return keyNames;
	}
	
	public boolean isKey(String key) 
	{
		return super.isKey(key) ? true : baseProfile.isKey(key);
	}
	
	public boolean isKey(String metaSection, String section, String key)
	{
		return super.isKey(metaSection, section, key) ? true : baseProfile.isKey(metaSection, section, key);
	}
	
	public String getStringProperty(String key, String defaultValue)
	{
		return super.getStringProperty(key, baseProfile.getStringProperty(key, defaultValue));
	}
	
	public String getStringProperty(String metaSection, String section, String key, String defaultValue)
	{
		return super.getStringProperty(metaSection, section, key, baseProfile.getStringProperty(metaSection, section, key, defaultValue));
	}
	
	public long getLongProperty(String key, int radix, long defaultValue)
	{
		return super.getLongProperty(key, radix, baseProfile.getLongProperty(key, radix, defaultValue));
	}
	
	public long getLongProperty(String metaSection, String section, String key, int radix, long defaultValue)
	{
		return super.getLongProperty(metaSection, section, key, radix, baseProfile.getLongProperty(metaSection, section, key, radix, defaultValue));
	}
	
	public int getIntProperty(String key, int radix, int defaultValue)
	{
		return super.getIntProperty(key, radix, baseProfile.getIntProperty(key, radix, defaultValue));
	}
	
	public int getIntProperty(String metaSection, String section, String key, int radix, int defaultValue)
	{
		return super.getIntProperty(metaSection, section, key, radix, baseProfile.getIntProperty(metaSection, section, key, radix, defaultValue));
	}
	
	public boolean getBooleanProperty(String key, boolean defaultValue) 
	{
		return super.getBooleanProperty(key, baseProfile.getBooleanProperty(key, defaultValue));
	}
	
	public boolean getBooleanProperty(String metaSection, String section, String key, boolean defaultValue)
	{
		// any overridden properties always appear here
		return super.getBooleanProperty(metaSection, section, key, baseProfile.getBooleanProperty(metaSection, section, key, defaultValue));
	}
	
	/**
	 * A null from the local layer means it holds no value, and only then is the base consulted; a
	 * local false is returned as is and hides a base true.
	 */
	public Boolean getTristateProperty(String key)
	{
		Boolean value = super.getTristateProperty(key);
		if (value == null) value = baseProfile.getTristateProperty(key);
		return value;
	}

	public Boolean getTristateProperty(String metaSection, String section, String key)
	{
		Boolean value = super.getTristateProperty(metaSection, section, key);
		if (value == null) value = baseProfile.getTristateProperty(metaSection, section, key);
		return value;
	}

	/**
	 * The local copy is always kept non-persistent and persistence is left to the base. The base
	 * is written only when persistent is true and it is writable, so a non-persistent put leaves
	 * the base untouched.
	 */
	public void putProperty(String metaSection, String section, String key, String value, boolean persistent)
	{
		super.putProperty(metaSection, section, key, value, false);
		if (persistent)
		{
			if (baseProfile instanceof ReadWriteICAProfile)
			{
				ReadWriteICAProfile rw = (ReadWriteICAProfile)baseProfile;
				rw.putProperty(metaSection, section, key, value, true);
			}
		}
	}
	
	/**
	 * Unlike putProperty, the base is updated whenever it is writable, whatever the value of
	 * persistent. That flag is passed through to decide whether the removal is saved there.
	 */
	public void removeProperty(String metaSection, String section, String key, boolean persistent)
	{
		super.removeProperty(metaSection, section, key, false);
		if (baseProfile instanceof ReadWriteICAProfile)
		{
			ReadWriteICAProfile rw = (ReadWriteICAProfile)baseProfile;
			rw.removeProperty(metaSection, section, key, persistent);
		}
	}
}
