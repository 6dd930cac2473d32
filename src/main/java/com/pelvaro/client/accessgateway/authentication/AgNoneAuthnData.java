package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;

/**
 * Authentication data for the authentication type NONE, which carries no credentials.
 */
public class AgNoneAuthnData extends AgAuthnData {
    public AgNoneAuthnData(){}


    /**
     * This method creates the POST string to be sent to the Citrix Access Gateway based
     * on the version (type) of the gateway.
     *
     *
     * @param gatewayType type of Citrix Gateway
     * @return formatted string to be POSTed to the Citrix Access Gateway
     */
    public char[] getHttpLoginString(AccessGatewaySupport.AgType gatewayType) {
        char[] httpLoginString = null;
        // A null gatewayType throws NullPointerException at this switch. The standard and advanced
        // types throw UnsupportedOperationException, while enterprise and any other type return
        // null, so callers must handle both outcomes.
        switch (gatewayType) {
        case GATEWAY_TYPE_STANDARD:
            throw new UnsupportedOperationException("getHttpLoginString not supported " +
                    "on authentication type NONE for standard edition - just use HTTPS request on pnagent address");
        case GATEWAY_TYPE_ADVANCED:
            throw new UnsupportedOperationException("getHttpLoginString not supported " +
                    "on authentication type NONE for advanced edition - UNSUPPORTED");
        case GATEWAY_TYPE_ENTERPRISE:
            // no login string for enterprise edition: null is returned
            break;
        default:

            break;
        }

        return httpLoginString;
    }
}
