package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;

/**
 * Base class for authentication data that builds the HTTP login string
 * posted to a Citrix Access Gateway.
 */
public abstract class AgAuthnData {

    /**
     * Returns the credential fields for gatewayType as a char array; implementations may return
     * null.
     */
    abstract public char[] getHttpLoginString(AccessGatewaySupport.AgType gatewayType);

}
