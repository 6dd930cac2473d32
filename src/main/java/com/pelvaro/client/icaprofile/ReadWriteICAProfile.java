package com.pelvaro.client.icaprofile;

/**
 * A profile that can also be changed. A null value given to putProperty removes the key; the
 * persistent flag asks for the change to be written to backing storage, which flush also does.
 */
public interface ReadWriteICAProfile extends ReadableICAProfile
{
	public void flush();

	public void putProperty(String key, String value);

	public void putProperty(String metaSection, String section, String key, String value,
			boolean persistent);

	public void removeProperty(String key);

	public void removeProperty(String metaSection, String section, String key,
			boolean persistent);
}
