/*
 * Sends GET and POST requests over http or https and returns the response stream, turning HTTP 404
 * and 500 failures into PNAgent404Exception and PNAgent500Exception. HTTPS requests take their
 * socket factory from CtxSSLSocketFactory, so that must be instantiated first. GET can also copy
 * the first Set-Cookie value of the response into an object the caller supplies.
 */
package com.pelvaro.client.pnagent.networking;

import android.util.Log;

import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.httputilities.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

public class PNAgentService {  

    //Perform a HTTP or HTTPS get and return a reference to the inputstream
    public static  InputStream get(String url, CookieKeyValuePair[] cookies, CookieKeyValuePair outCookie) throws MalformedURLException, IOException, SSLException, PNAgent404Exception, PNAgent500Exception {
        InputStream in = null;
        HttpURLConnection conn = null;

        URL myUrl = new URL(url);
        String protocol = myUrl.getProtocol();

        try {   
            // A scheme other than http or https ends in MalformedURLException, which is an
            // IOException; the catch below rethrows it unchanged because conn is still null.
            if ("http".equals(protocol)) { 
                conn = HttpHelper.httpGet(url, cookies);
                in = conn.getInputStream(); 
            }
            else if ("https".equals(protocol)) {
                int retryLimit = 0;
                int responseCode = 0;
                // retryLimit is 1 after the first attempt, and the loop repeats while the code is
                // -1 and retryLimit is at most 3, so at most four requests are made; a -1 on the
                // fourth attempt leaves that stream open and returns it.
                do {
                    ++retryLimit;
                    conn = HttpHelper.httpsGet(url, CtxSSLSocketFactory.getSSLSocketFatory(), cookies);
                    try
                    {
                        // An exception here is only logged; getInputStream below then decides the
                        // outcome, and an IOException from it goes to the catch.
                        responseCode = conn.getResponseCode();
                    }
                    catch (Exception e)
                    {
                       Log.i("sampletracer", "responseCode" + responseCode);
                       Log.i("sampletracer", "exception   " + e);
                    }
                    in = conn.getInputStream();
                    Log.i("sampletracer", "inputStream     " + in);
                    responseCode = conn.getResponseCode();
                    if ( (-1 == responseCode) && retryLimit <= 3) {
                        Log.v("https get", "detected -1 response code - will retry");
                        in.close();
                        conn.disconnect();
                    }
                } while ( (responseCode == -1) && (retryLimit <= 3));
            }
            else {
                throw new MalformedURLException ("Unsupported protocol type");
            }

            if (outCookie != null) {
                // The cookie is read from conn, which for https is the connection from the last
                // attempt.
                getSingleCookie (conn, outCookie);
            }

            return in;
        }
        catch (IOException e) {
            
            Log.i("sampletracer", "IOException");
            if (conn == null)
                throw e;

            // getResponseCode can itself throw IOException, which then escapes in place of the
            // original error.
            int resCode = conn.getResponseCode();

            if (resCode == 404) throw new PNAgent404Exception();

            if (resCode == 500) {
                // The server's DPErrorId header value, which may be null, travels with the
                // exception.
                PNAgent500Exception e500 = new PNAgent500Exception(conn.getHeaderField("DPErrorId"));
                throw e500;
            }

            throw e;
        }


    }

    // Get the FIRST cookie (if any) in the HTTP Headers
    private static void getSingleCookie (HttpURLConnection conn, CookieKeyValuePair outCookie) {
        Map<String, List<String>> headers = conn.getHeaderFields();
        Set<Map.Entry<String, List<String>>> entrySet = headers.entrySet();

        headerLoop:
        for (Map.Entry<String, List<String>> entry : entrySet) {
            String name = entry.getKey();
            // HttpURLConnection lists the status line under a null key, which is skipped here.
            if (name != null) {
                if (name.equalsIgnoreCase("set-cookie")) {
                    List<String> values = entry.getValue();
                    for (String kvpair : values) {
                        // The split is on the first "=". Example: "SID=abc; Path=/" gives name SID and
                        // value abc, and attributes after ';' are dropped. Values without '=' are
                        // skipped.
                        String [] kvSplit = kvpair.split("=", 2);
                        if (kvSplit.length < 2) continue;
                        String [] kvNext = kvSplit[1].split(";");
                        outCookie.setName(kvSplit[0]);
                        outCookie.setValue(kvNext[0]);

                        // Leaves both loops after the first usable value; if none is found,
                        // outCookie is left unchanged.
                        break headerLoop;
                    }
                }
            }
        }
    }

    //Perform a POST with a string of data
    public static InputStream post (String url, char[] data, String dataType, CookieKeyValuePair[] cookies ) throws MalformedURLException, IOException, SSLException, PNAgent404Exception, PNAgent500Exception {

        InputStream in = null;
        HttpURLConnection conn = null;

        URL myUrl = new URL(url);
        String protocol = myUrl.getProtocol();

        try {   
            if ("http".equals(protocol)) { 
                conn = HttpHelper.httpPost(url, data, dataType, cookies);
                in = conn.getInputStream(); 
            }
            else if ("https".equals(protocol)) {
                // Unlike get, this makes a single attempt and reads no cookie back.
                conn = HttpHelper.httpsPost(url, CtxSSLSocketFactory.getSSLSocketFatory(), data, dataType, cookies);
                in = conn.getInputStream();
            }
            else {
                throw new MalformedURLException ("Unsupported protocol type");
            }

            return in;
        }
        catch (IOException e) {

            if (conn == null)
                throw e;

            int resCode = conn.getResponseCode();

            if (resCode == 404) throw new PNAgent404Exception();

            if (resCode == 500) {
                PNAgent500Exception e500 = new PNAgent500Exception(conn.getHeaderField("DPErrorId"));
                throw e500;
            }

            throw e;
        }

    }


}
