/*
 * Thrown when the host sends a thinwire version this client does not handle, using a localizable
 * message key and no details.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.util.LocalizableException;
import com.pelvaro.client.util.NoDetails;

public class UnsupportedTwVersion extends LocalizableException implements
        NoDetails
{

    public UnsupportedTwVersion()
    {
        super(null, null, "EXC_UNSUPPORTED_TW1_VERSION", null);
    }

}
