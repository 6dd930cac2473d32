package com.pelvaro.client.icaprofile;

/**
 * Receives what an IniParser finds, in file order.
 */
public interface IniParserListener {

    public void foundSection(IniParser parser, String section);

    public void foundProperty(IniParser parser, String section, String key, String value);

    /**
     * @return true to stop parsing at this line
     */
    public boolean foundError(IniParser parser, String section, String line);
}
