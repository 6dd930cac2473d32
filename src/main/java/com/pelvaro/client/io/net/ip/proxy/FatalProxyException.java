package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.util.Fatal;

/**
 * Indicates a proxy exception that is fatal.
 */
public class FatalProxyException extends ProxyException implements Fatal {
    /**
     * Marked Fatal. No cause is attached.
     */
    public FatalProxyException(String messageKey, String overViewKey) {
        super(messageKey, overViewKey);
    }

}
