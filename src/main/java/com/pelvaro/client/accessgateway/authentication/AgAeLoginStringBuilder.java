/*
 * Builds the URL-encoded form bodies that are posted to an advanced-type gateway page. Each of the
 * three methods encodes the same five hidden page values in UTF-8 and joins them as name=value
 * pairs separated by '&'. Each then appends the fields for its own step and returns the whole body
 * as a char array. If UTF-8 is reported as unsupported, the stack trace is printed and an empty
 * array is returned, because the string starts as "".
 */
package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AgAeLoginStringBuilder {

    public static char[] buildAgAeLoginString(String ctxMacValue, String ctxVscValue, String CtxVs0Value, String viewStateValue, String eventValidationValue, AgAuthnData agAuthData) {
        // get ampersand separated hidden values followed by the login details
        // from the authentication data
        String httpLoginString = "";
        try {
            // No '&' is inserted before the appended login data, because the domain-only data's
            // advanced string already begins with its own "&ctl07%24PRIMARY_USERNAME=" pair. Only
            // the encoding exception is caught here. So when the data's getHttpLoginString throws
            // for the advanced type, as the NONE data does, that exception propagates out of this
            // method.
            httpLoginString= "_CTXMAC="+ URLEncoder.encode(ctxMacValue,"UTF-8")
                                +"&_CTXVSC="+ URLEncoder.encode(ctxVscValue,"UTF-8")
                                +"&_CTXVS0="+ URLEncoder.encode(CtxVs0Value,"UTF-8")
                                +"&__VIEWSTATE="+ URLEncoder.encode(viewStateValue,"UTF-8")
                                +"&__EVENTVALIDATION="+ URLEncoder.encode(eventValidationValue,"UTF-8")
                                + new String(agAuthData.getHttpLoginString(AccessGatewaySupport.AgType.GATEWAY_TYPE_ADVANCED));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return httpLoginString.toCharArray();
    }

    public static char[] buildAgAeNewPinString(String ctxMacValue, String ctxVscValue,String CtxVs0Value, String viewStateValue, String eventValidationValue, char[] newPin) {
        String httpLoginString = "";
        String newPinString = new String(newPin);
        try {
            // The new PIN is sent in both the entry field and the confirmation field. The field
            // names are written already percent-encoded, with %24 standing for '$', so they are
            // not passed through encode.
            httpLoginString= "_CTXMAC="+ URLEncoder.encode(ctxMacValue,"UTF-8")
                                + "&_CTXVSC="+ URLEncoder.encode(ctxVscValue,"UTF-8")
                                + "&_CTXVS0="+ URLEncoder.encode(CtxVs0Value,"UTF-8")
                                + "&__VIEWSTATE="+URLEncoder.encode(viewStateValue,"UTF-8")
                                + "&__EVENTVALIDATION="+ URLEncoder.encode(eventValidationValue,"UTF-8")
                                + "&ctl07%24inputNewPin="+ URLEncoder.encode(newPinString,"UTF-8")
                                + "&ctl07%24inputNewPinAgain="+ URLEncoder.encode(newPinString,"UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return httpLoginString.toCharArray();
    }

    public static char[] buildAgAeNextTokencodeString(String ctxMacValue, String ctxVscValue, String CtxVs0Value, String viewStateValue, String eventValidationValue, String newTokencode) {
        // get ampersand separated hidden values followed by the next tokencode
        String httpLoginString = "";
        try {
            // For example, a view state of "a/b=" is sent as "__VIEWSTATE=a%2Fb%3D".
            httpLoginString= "_CTXMAC="+ URLEncoder.encode(ctxMacValue,"UTF-8")
                                +"&_CTXVSC="+ URLEncoder.encode(ctxVscValue,"UTF-8")
                                +"&_CTXVS0="+ URLEncoder.encode(CtxVs0Value,"UTF-8")
                                +"&__VIEWSTATE="+ URLEncoder.encode(viewStateValue,"UTF-8")
                                +"&__EVENTVALIDATION="+ URLEncoder.encode(eventValidationValue,"UTF-8")
                                +"&ctl07%24inputNextToken="+ URLEncoder.encode(newTokencode,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return httpLoginString.toCharArray();
    }

}
