/*
 * Turns a server name or URL typed by a user into the URL of the configuration file, adding a
 * scheme and the default path when they are missing.
 */
package com.pelvaro.client.pnagent.networking;

import java.net.MalformedURLException;
import java.net.URL;

public class ConfigXmlPathBuilder {

    private static final String CONFIG_XML_PATH = "/citrix/pnagent/config.xml";

    /**
     * True only when java.net.URL accepts the text, which requires a scheme it knows, such as http
     * or https.
     */
    private static boolean isValidUrl (String hostname) {
        boolean bResult = false;
        try {
            @SuppressWarnings("unused")
            URL url = new URL(hostname);
            bResult = true;
        }
        catch (MalformedURLException e) { }
        return bResult;
    }

    public static String buildConfigXmlUrl (String hostname) {
        String fqdnHostName = null;

        try {
            // If the hostname isn't a valid url, prepend "http://". 
            if (!isValidUrl(hostname)) {
                fqdnHostName = "http://" + hostname;
            }
            else {
                fqdnHostName = hostname;
            }

            try {
                URL url = new URL(fqdnHostName);
                if (url.getPath().equals("")) {
                    fqdnHostName += CONFIG_XML_PATH;
                }
            } catch (MalformedURLException e) { 
                // Null is returned when the text is still malformed even after the prefix is
                // added.
                return null; 
            }   
        }
        catch (Exception e) {
        }

        return fqdnHostName;
    }
}
