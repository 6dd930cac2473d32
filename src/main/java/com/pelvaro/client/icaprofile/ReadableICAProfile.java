/*
 * Read-only access to a profile whose values are addressed either by key alone or by a meta
 * section, a section and a key. The typed getters take a caller-supplied default.
 */
package com.pelvaro.client.icaprofile;

public interface ReadableICAProfile
{
	/**
	 * Meta section names passed as the first argument of the three-part lookups; ProfileSupport
	 * reads from user, system, global and client.
	 */
	public static final String USER_META_SECTION = "user"; //$NON-NLS-1$
	public static final String SYSTEM_META_SECTION = "system"; //$NON-NLS-1$
	public static final String UI_META_SECTION = "ui"; //$NON-NLS-1$
	public static final String GLOBAL_META_SECTION = "global"; //$NON-NLS-1$
	public static final String CLIENT_META_SECTION = "client"; //$NON-NLS-1$

	public String[] getKeys(String metaSection, String section);

	public boolean isKey(String key);

	public boolean isKey(String metaSection, String section, String key);

	public String getStringProperty(String key, String defaultValue);

	public String getStringProperty(String metaSection, String section,
			String key, String defaultValue);

	/**
	 * radix is the number base used for the value; every call in ProfileSupport passes 10.
	 */
	public long getLongProperty(String key, int radix, long defaultValue);

	public long getLongProperty(String metaSection, String subSection,
			String key, int radix, long defaultValue);

	public int getIntProperty(String key, int radix, int defaultValue);

	public int getIntProperty(String metaSection, String section, String key,
			int radix, int defaultValue);

	public boolean getBooleanProperty(String key, boolean defaultValue);

	public boolean getBooleanProperty(String metaSection, String subSection,
			String key, boolean defaultValue);

	/**
	 * Returns a Boolean instead of taking a default, so that null can signal no value;
	 * OverrideableICAProfile relies on this to fall through to its base profile.
	 */
	public Boolean getTristateProperty(String key);

	public Boolean getTristateProperty(String metaSection, String subSection,
			String key);
}
