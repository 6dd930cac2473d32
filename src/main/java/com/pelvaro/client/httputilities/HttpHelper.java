/*
 * Opens HTTP and HTTPS connections for GET or POST with shared settings: redirects are not
 * followed, caching is off, a 30-second connect timeout and the app's user-agent string are
 * applied, and any cookies are joined into one Cookie header. POST bodies are UTF-8 encoded,
 * measured into Content-Length and written before the connection is returned; without a body the
 * connection is opened directly. Callers get the connection back and read the status and response
 * from it.
 */
package com.pelvaro.client.httputilities;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Helper functions for doing HTTP operations like POST and GET.
 */
public class HttpHelper {
    /**
     * Connect timeout in milliseconds: 30 * 1000 = 30000 ms, applied only through
     * setConnectTimeout, so no read timeout is set here.
     */
    public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 30 * 1000;
    private static final String POST = "POST";
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String GET = "GET";
    private static final String USER_AGENT = "User-Agent";
    private static final String COOKIE = "Cookie";

    /**
     * The concrete implementation of HttpPost.
     * 
     * @param path          The target URL for the post.
     * @param data          The HTTP post (optional). Can be null.
     * @param contentType   HTTP Content-Type header
     * @param cookies       An array of cookies to set for this request (optional).
     * @return 			    If everything goes OK an HttpURLConnection will be returned.
     */
    public static HttpURLConnection httpPost(final String path,
                                               final char[] data,
                                               final String contentType,
                                               final CookieKeyValuePair[] cookies)
            throws IOException, MalformedURLException
    {
        URL myUrl = new URL(path);
        HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
        // Redirects are not followed, so a 3xx reply reaches the caller as the response itself.
        connection.setInstanceFollowRedirects(false);
        // Output must be enabled before writeBody calls getOutputStream.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(DEFAULT_HTTP_CONNECTION_TIMEOUT);
        // The user agent comes from the process-wide UserAgentHelper, which builds it once on
        // first use.
        connection.setRequestProperty(USER_AGENT, UserAgentHelper.instance().getUserAgentString());
        connection.setRequestMethod(POST);
        
        //
        // Any cookies
        //
        if (cookies != null) {
            connection.setRequestProperty(COOKIE, getCookieString(cookies));
        }
        
        //
        // If there is any data add it to the HTTP post 
        //
        if (data != null) {
            connection.setRequestProperty(CONTENT_TYPE, contentType);
            // The body is UTF-8 encoded before it is measured, so Content-Length counts bytes, not
            // chars: data {'a','é'} encodes to 3 bytes and sends Content-Length 3.
            ByteBuffer bb = Charset.forName("UTF-8").encode(CharBuffer.wrap(data));
            connection.setRequestProperty(CONTENT_LENGTH, Integer.toString(bb.limit()));
            writeBody(connection, bb);
        }
        
        //
        // No data connect normally
        //
        else {
            // With no body, connect() opens the connection now, so the returned object is already
            // connected, as it is on the body path where getOutputStream connects.
            connection.connect();
        }

        return (connection);
    }
    
    /**
     * Performs an Http GET for the specified URL.
     * 
     * @param path          URL to get from.
     * @param cookies       An array of cookies (Optional) can be null.
     * @return              If everything goes OK an HttpURLConnection will be
     *                      returned.
     */
    public static HttpURLConnection httpGet(final String path,
                                            final CookieKeyValuePair[] cookies)
            throws IOException, MalformedURLException
    {
        URL myUrl = new URL(path);
        HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(false);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty(USER_AGENT, UserAgentHelper.instance().getUserAgentString());
        connection.setRequestMethod(GET);
        connection.setConnectTimeout(DEFAULT_HTTP_CONNECTION_TIMEOUT);

        if (cookies != null) {
            connection.setRequestProperty(COOKIE, getCookieString(cookies));
        }
        
        	
	try
	{
		// getResponseCode sends the request and waits for the status, so the connection returned
		// by httpGet has already been executed; a failure here is only logged, not thrown.
		Log.i("devtrace", "connection.getResponseCode()" + connection.getResponseCode());
	}catch (Exception e) {
		Log.i("devtrace", "connection failure");
	}
	
        return (connection);
    }

    public static HttpsURLConnection httpsPost(final String path,
                                               final SSLSocketFactory sslSocketFactory,
                                               final char[] data,
                                               final String contentType,
                                               final CookieKeyValuePair[] cookies)
            throws IOException, MalformedURLException
    {
        URL myUrl = new URL(path);
        HttpsURLConnection connection = (HttpsURLConnection) myUrl.openConnection();
        connection.setInstanceFollowRedirects(false);
        // The caller-supplied factory sets up TLS for this connection only and must be set before
        // connecting.
        connection.setSSLSocketFactory(sslSocketFactory);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty(USER_AGENT, UserAgentHelper.instance().getUserAgentString());
        connection.setRequestMethod(POST);
        connection.setConnectTimeout(DEFAULT_HTTP_CONNECTION_TIMEOUT);
        if (cookies != null) {
            connection.setRequestProperty(COOKIE, getCookieString(cookies));
        }
        // Same body handling as httpPost: UTF-8 bytes, Content-Length from the encoded limit, then
        // the write.
        if (data != null) {
            connection.setRequestProperty(CONTENT_TYPE, contentType);
            ByteBuffer bb = Charset.forName("UTF-8").encode(CharBuffer.wrap(data));
            connection.setRequestProperty(CONTENT_LENGTH, Integer.toString(bb.limit()));
            writeBody(connection, bb);
        } else {
            connection.connect();
        }
        return connection;
    }

    /** Sends the encoded body; on a write failure the stream and the connection are closed. */
    private static void writeBody(HttpURLConnection connection, ByteBuffer bb) throws IOException {
        // Getting the stream connects and sends the headers set so far, so every request property
        // must already be in place.
        OutputStream oStream = connection.getOutputStream();
        try {
            // Only the first limit() bytes of the backing array hold the encoded body; the array
            // can be larger than the data.
            oStream.write(bb.array(), 0, bb.limit());
            oStream.flush();
            oStream.close();
        } catch (IOException e) {
            // Close errors are ignored so that the original write exception is the one rethrown
            // after the connection is dropped.
            try { oStream.close(); } catch (IOException ignored) { }
            connection.disconnect();
            throw e;
        }
    }

    /**
     * Joins cookies as name=value pairs, each followed by "; ": {a=1, b=2} gives "a=1; b=2; ". An
     * empty array gives an empty header value.
     */
    private static String getCookieString(final CookieKeyValuePair[] cookies) {
        String cookieString = "";
        for (CookieKeyValuePair cookie : cookies) {
            cookieString += (cookie.getName() + "=" + cookie.getValue() + "; ");
        }
        return cookieString;
    }

    public static HttpsURLConnection httpsGet(final String path,
                                              final SSLSocketFactory sslSocketFactory,
                                              final CookieKeyValuePair[] cookies)
            throws IOException, MalformedURLException
    {
        // Delegates with no accept values, so no accept header is set.
        return httpsGet2(path, sslSocketFactory, cookies, null);
    }
    public static HttpsURLConnection httpsGet2(final String path,
                                              final SSLSocketFactory sslSocketFactory,
                                              final CookieKeyValuePair[] cookies,
                                              final String [] acceptRequestProperties)
            throws IOException, MalformedURLException
    {

        URL myUrl = new URL(path);
        Log.i("devtrace", "url " + myUrl);
        HttpsURLConnection connection = (HttpsURLConnection) myUrl.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setSSLSocketFactory(sslSocketFactory);
        connection.setDoOutput(false);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // Accept values are applied only when an array is passed.
        if (acceptRequestProperties != null) {
        	for (String prop: acceptRequestProperties) {
            connection.setRequestProperty("accept", prop);
        }
        }
        connection.setRequestProperty(USER_AGENT, UserAgentHelper.instance().getUserAgentString());
        connection.setRequestMethod(GET);
        connection.setConnectTimeout(DEFAULT_HTTP_CONNECTION_TIMEOUT);

        if (cookies != null) {
            connection.setRequestProperty(COOKIE, getCookieString(cookies));
        }
        // Unlike httpGet, nothing here contacts the server; the caller's first read sends the
        // request.
        return connection;
    }
}
