package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class holds the authentication data for domain only authentication:
 * the URL-encoded username, password and domain.
 */
public class AgDomainOnlyAuthnData extends AgAuthnData {
    /**
     * URL-encoded user name entered for domain authentication.
     */
    private String m_userName;

    /**
     * URL-encoded password entered for domain authentication.
     */
    private String m_password;

    /**
     * URL-encoded domain entered for domain authentication.
     */
    private String m_domain;

    /**
     * This constructor URL-encodes the credentials for this authentication scheme.
     *
     * @param userName username to authenticate with
     * @param password password associated with the userName
     * @param domain   Active Directory domain for the username and password
     */
    public AgDomainOnlyAuthnData(String userName, char[] password, String domain) {
        // Values are encoded once here, so getHttpLoginString copies the stored strings unchanged.
        // A null userName, password or domain throws NullPointerException.
        try {
            m_userName = URLEncoder.encode(userName,"UTF-8");
            m_password = URLEncoder.encode(new String(password),"UTF-8");
            m_domain = URLEncoder.encode(domain,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, the fields would stay null.
            e.printStackTrace();
        }
    }


    /**
     * Returns a formatted string for posting by this authentication scheme plugin.
     *
     * @return formatted string for the given gateway type, null if an unknown gateway type is passed.
     */
    public char[] getHttpLoginString(AccessGatewaySupport.AgType gatewayType) {
        // Each case sizes the array to the exact sum of its pieces, so every piece copied must
        // also appear in the length sum. Encoded values are ASCII, so String length equals the
        // char count.
        char[] httpLoginString = null;
        // create character array of required length
        int targetPos = 0;
        switch (gatewayType) {
        case GATEWAY_TYPE_STANDARD:
            // Ex :  LoginType=Explicit&username=user1&password=&bgLogin=Log+On
            int length =
                "LoginType=Explicit&username=".length() + m_userName.length()+
                "&password=".length() + m_password.length() +
                "&bgLogin=Log+On".length();

            // For user "user1" and password "p w" (encoded "p+w"): 28 + 5 + 10 + 3 + 15 = 61
            // chars.
            httpLoginString = new char[length];

            // copy data to char array
            targetPos = AccessGatewaySupport.strCopy(httpLoginString, "LoginType=Explicit&username=", targetPos);
            targetPos = AccessGatewaySupport.strCopy(httpLoginString, m_userName, targetPos);
            targetPos = AccessGatewaySupport.strCopy(httpLoginString, "&password=", targetPos);
            targetPos = AccessGatewaySupport.strCopy(httpLoginString, m_password, targetPos);
            targetPos = AccessGatewaySupport.strCopy(httpLoginString, "&bgLogin=Log+On", targetPos);
            break;
        // The leading "&" lets this text follow the hidden values built by AgAeLoginStringBuilder.
        case GATEWAY_TYPE_ADVANCED:

            // Ex :  &ctl07%24PRIMARY_USERNAME=user1&ctl07%24PRIMARY_PASSWORD=&ctl07%24PRIMARY_DOMAIN=

            length =
                "&ctl07%24PRIMARY_USERNAME=".length() +  m_userName.length() +
                "&ctl07%24PRIMARY_PASSWORD=".length() +  m_password.length() +
                "&ctl07%24PRIMARY_DOMAIN=".length() + m_domain.length();

                httpLoginString = new char[length];

                // copy data to char array
                targetPos = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24PRIMARY_USERNAME=", targetPos);
                targetPos = AccessGatewaySupport.strCopy(httpLoginString, m_userName, targetPos);
                targetPos = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24PRIMARY_PASSWORD=", targetPos);
                targetPos = AccessGatewaySupport.strCopy(httpLoginString, m_password, targetPos);
                targetPos = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24PRIMARY_DOMAIN=", targetPos);
                targetPos = AccessGatewaySupport.strCopy(httpLoginString, m_domain, targetPos);
                break;
        // The domain is not sent for this gateway type.
        case GATEWAY_TYPE_ENTERPRISE:
            // Ex : login=user1&passwd=
            length = "login=".length() + m_userName.length() + "&passwd=".length() + m_password.length();

                httpLoginString = new char[length];

                // copy data to char array
                targetPos = AccessGatewaySupport.strCopy(httpLoginString, "login=", targetPos);
                targetPos = AccessGatewaySupport.strCopy(httpLoginString, m_userName, targetPos);
                targetPos = AccessGatewaySupport.strCopy(httpLoginString, "&passwd=", targetPos);
                // The returned position is not kept because this is the last piece.
                AccessGatewaySupport.strCopy(httpLoginString, m_password, targetPos);
                break;
        default:
            // unknown gateway type: null is returned
            break;
        }

        return httpLoginString;
    }
}
