/*
 * Opens HTTP/1.1 connections over raw sockets, either to fetch a resource with GET or to tunnel
 * through a proxy with CONNECT. Both public entry points build a ParsedURL and hand it to one
 * private loop. Each pass of that loop writes a request with fixed headers, reads the response
 * header byte by byte, parses it into a lower-cased header table, and acts on the status code. A
 * 100 sends control round the loop to read another response on the same socket, and a redirect
 * sends it round to request the new location. Success returns the socket or a stream, and a 401 or
 * 407 is thrown as an AuthRequiredException carrying the parsed challenges.
 */
package com.pelvaro.client.io.net.ip;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Holds only static members, and the private constructor below stops it from being instantiated.
 */
public final class HTTPTransport
{
    private HTTPTransport()	{}


    /**
     * The status line of a response must start with this prefix, or parsing throws a
     * ProtocolException.
     */
    private static final String HTTP = "HTTP";

    private static final String HTTP1_0 = HTTP + "/1.0";
    private static final String HTTP1_1 = HTTP + "/1.1";


    /*  -------------------------------------------------------------------
     HTTP Headers
   -------------------------------------------------------------------*/
    private static final String ACCEPT_CHARSET =
            "Accept-Charset: US-ASCII, ASCII, ANSI_X3.4-1968;"
                    + " q=0.9, ISO646-US; q=0.7, ANSI_X3.4-1986; q=0.6, us; "
                    + "q=0.4, IBM467; q=0.2, cp367; q=0.2, *; q=0.1";

    private static final String ACCEPT_ENCODING = "Accept-Encoding: identity, ";

    private static final String CACHE_CONTROL = "Cache-Control: no-cache, no-store";

    /**
     * Each request asks the peer to close the connection after the response, so every request on a
     * fresh pass goes out on its own socket.
     */
    private static final String CONNECTION = "Connection: close";

    /**
     * These header names are lower-cased with Locale.ENGLISH before lookup, to match the keys the
     * response parser stores.
     */
    private static final String LOCATION = "Location";

    private static final String PRAGMA = "Pragma: no-cache";

    private static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";

    private static final String TRANSFER_ENCODING = "Transfer-Encoding";
    private static final String ENCODING_CHUNKED  = "chunked";

    private static final String USER_AGENT =
            "User-Agent: Mozilla/4.0 (compatible; JICA/7.0)";

    private static final String WWW_AUTHENTICATE = "WWW-Authenticate";

    /** HTTP Header Constants **/
    private static final String LIST_DELIM = ", "; // List deliminator.
    /**
     * Terminates each line of the outgoing request; incoming header lines are split on LF alone,
     * so a trailing CR stays on them until it is trimmed.
     */
    private static final String CRLF = "\r\n";  // CR + LF characters.

    /** Characters **/
    private static final char SP = ' ';  // Space character
    private static final char LF = '\n'; // LF character.
    private static final char CR = '\r'; // CR character.


    /*  -------------------------------------------------------------------

      Opens a HTTP connection to URL location

   -------------------------------------------------------------------*/
    public static InputStream connectToURL(String pacURL,
                                           Credentials credentials)
            throws IOException
    {
        // A malformed URL surfaces here as an IOException with the INVALID_PAC_URL message.
        ParsedURL parsedURL = new ParsedURL(pacURL);

        // The URL's own host and port are passed as the connection target, so proxyHost equals
        // host inside the loop and the request goes straight to the server, with a path-only GET
        // line.
        Object retVal = connectToURL(null, parsedURL,
                parsedURL.getHost(),
                parsedURL.getPort(),
                false, /* not tunneling */
                null, true);

        // Without tunnelling, the loop returns either the socket's input stream or a
        // ChunkedHttpInputStream, so a Socket here would mean the two modes were mixed up.
        if (! (retVal instanceof InputStream) )
            throw new IllegalStateException("Expected InputStream, obtained: "
                    + retVal.getClass().getName());

        return (InputStream) retVal;
    }



    /*  -------------------------------------------------------------------

        Makes an HTTP CONNECT into the proxy to tunnel to the host.

   -------------------------------------------------------------------*/
    public static Socket tunnelConnection(Socket baseSocket, String destHost, int destPort, String proxyHost, int proxyPort, String authorizationResponse, boolean proxyUseFQDN)
            throws IOException
    {
        // The host-and-port form leaves the scheme, suffix and URL null, which the private loop
        // accepts only because tunnelling skips the scheme check and never builds a GET line.
        ParsedURL parsedURL = new ParsedURL(destHost,destPort);
        // On a 200 or 203 the loop returns the socket without reading a body, and the caller then
        // uses it as the tunnel.
        Object retVal = connectToURL(baseSocket, parsedURL, proxyHost, proxyPort, true, authorizationResponse, proxyUseFQDN);

        if (! (retVal instanceof Socket) )
            throw new IllegalStateException("Expected Socket, obtained: "
                    + retVal.getClass().getName());

        return (Socket) retVal;

    }//tunnelConnection








    /*  -------------------------------------------------------------------
     * Supports tunnelling as well as HTTP GET.
     * If tunnelling, parsedURL holds host+port, else it holds a URL.
   -------------------------------------------------------------------*/
    private static Object connectToURL(Socket baseSocket,
                                       ParsedURL parsedURL,
                                       String proxyHost,
                                       int proxyPort,
                                       boolean tunnelling,
                                       String authorizationResponse, boolean proxyUseFQDN)
            throws IOException
    {
        String scheme = parsedURL.getScheme();
        if ( !tunnelling && ((scheme == null) || !scheme.equalsIgnoreCase("http://")) )
            throw new UnknownServiceException("Unsupported URL protocol: "+scheme);

        // HTTP Connection variables...
        String requestString = null;
        byte[] request;
        // Both flags are true on every pass except the one that follows a 100 Continue, which
        // reads another response without opening a socket or resending.
        boolean sendRequest = true;
        boolean reconnect = true;
        Socket httpSocket = null;
        Object cleanResult = null;
        // Credentials go out only when the caller supplied an authorization value, and a redirect
        // or a 100 Continue turns them off for later passes.
        final boolean digestAuthentication = (authorizationResponse != null);
        OutputStream os = null;

        // Auth variables...

        boolean useCredentials = digestAuthentication;

        try
        {
        while ( true )
        {
            // These are read again on every pass because a redirect swaps parsedURL for the new
            // location.
            String host = parsedURL.getHost();
            int port = parsedURL.getPort();
            String suffix = parsedURL.getSuffix();
            parsedURL.getAuthority();
            String hostPort = host + ":" + port;

            if (proxyUseFQDN == false)
            {
                // Send the resolved address instead of the host name
                try
                {
                    String serverIP = InetAddress.getByName(host).getHostAddress();
                    hostPort = serverIP + ":" + port;

                    if (ProxyDebug.doProxyDebug())
                    {
                        System.out.println("HostPort got after DNS lookup is.." + hostPort);
                    }
                }
                catch (IOException e)
                {
                    //Could not DNS look up the host... use hostname as is
                }
            }

            boolean proxying;

            // The request counts as proxied when the connection target differs from the URL's
            // host. A proxied GET names the absolute URL, while a direct GET names only the path.
            if ( proxyHost.equalsIgnoreCase(host) )
                proxying = false;
            else
                proxying = true;

            // A caller-supplied base socket is reused as is. Otherwise a new socket is opened to
            // the connection target, which is either the proxy or, for a direct fetch, the server
            // itself.
            if (reconnect)
            {
                if(baseSocket != null)
                {
                    httpSocket = baseSocket;
                    cleanResult = httpSocket;
                }
                else
                {
                    httpSocket = new Socket(proxyHost, proxyPort);
                    cleanResult = httpSocket;
                }
                os = httpSocket.getOutputStream();
            }


            // BEGIN: Send HTTP Request...
            if ( sendRequest )
            {
                String protocol = HTTP1_1;

                // CONNECT uses host:port, possibly with the resolved address, as its target; GET
                // uses the full URL through a proxy and the path otherwise.
                if ( tunnelling )
                    requestString = "CONNECT " + hostPort + " " + protocol + CRLF;
                else if (proxying)
                    requestString = "GET " + parsedURL.getURL() + " " + protocol +
                            CRLF;
                else
                    requestString = "GET " + suffix + " " + protocol + CRLF;

                // ASCII Request Header (may modify this value below).
                requestString += ACCEPT_CHARSET + CRLF +
                        ACCEPT_ENCODING + CRLF +
                        CACHE_CONTROL + CRLF +
                        CONNECTION + CRLF +
                        "Host: " + host + ":" + port + CRLF +
                        PRAGMA + CRLF + USER_AGENT + CRLF;

                // If in use, adds the authorization to request.
                if (useCredentials)
                {
                    // Determine header type for authorization.
                    if(proxying || tunnelling)
                        requestString += "Proxy-Authorization: ";
                    else
                        requestString += "Authorization: ";
                    // The value is written verbatim after the header name. It goes to
                    // Proxy-Authorization for a proxy or a tunnel and to Authorization for the
                    // origin server.
                    requestString += authorizationResponse + CRLF;
                }

                // The empty line ends the request header; without it the peer would keep waiting
                // for more headers.
                requestString += CRLF;

                if (ProxyDebug.doProxyDebug())
                {
                    // Keep the credentials out of the log.
                    String loggedRequest = requestString;
                    // Masking is skipped for an empty value, because replacing an empty string
                    // would insert the mask between every character.
                    if (useCredentials && authorizationResponse.length() > 0)
                        loggedRequest = requestString.replace(authorizationResponse, "********");
                    System.out.println("\n\n\nHTTPTransport.connectToURL() >>>>>> Request String = " + loggedRequest);
                }

                // The request header is sent as ASCII.
                try
                {
                    // Send GET message...
                    request = requestString.getBytes("ASCII");
                }
                catch ( UnsupportedEncodingException e )
                {
                    // ASCII is a base requirement for all implementations of Java;
                    // fall back to the default encoding just in case.
                    request = requestString.getBytes();
                }

                // Only the header is written; none of these requests has a body.
                os.write(request);
            }

            // The flags are reset before the status is known, so that only the 100 case below can
            // switch them off for the next pass.
            sendRequest = true;
            reconnect = true;
            // BEGIN: Read HTTP Response
            InputStream is = httpSocket.getInputStream();


            // Collects the header up to the blank line, leaving the stream positioned at the first
            // body byte for whoever reads the returned stream.
            StringBuffer header  = new StringBuffer();
            while(true)
            {
                int val = is.read();
                if(val < 0)
                    break;
                // Every byte other than LF is kept, including the CR of a CRLF pair, which later
                // trim calls remove.
                if(val != LF) {
                    header.append((char) val);
                    continue;
                }
                /* Special Header Termination Processing: (CR LF == LF)*/
                val = is.read();
                if(val < 0)
                    throw new ProtocolException("Invalid response - header not terminated.");
                /* either CR (LF) or LF (LF) for header termination */
                if (val == CR)
                    val = is.read();
                if (val != LF)
                {
                    header.append(LF);
                    header.append((char) val);
                }
                else
                    break;
            }
            String response = header.toString();
            if (ProxyDebug.doProxyDebug())
                System.out.println("\n\n\nHTTPTransport.connectToURL() >>>>>> Response Header = " + response);

            // Get variables to read the response, tokenize, split...
            Hashtable headers     = new Hashtable();
            // StringTokenizer skips empty tokens, so blank lines inside the collected text cannot
            // reach the parser.
            StringTokenizer st    = new StringTokenizer(response, LF+"");
            String lastHeaderKey = null;
            int status = 0;
            String proxyReason = null;
            boolean begun = false;
            while (st.hasMoreTokens())
            {
                String h, k;
                h = st.nextToken();
                int cx = h.indexOf(':');
                if (cx < 0)
                {
                    k = null;
                    // The first line without a colon is taken as the status line; any later one
                    // extends the previous header, or is rejected if no header has been seen yet.
                    if (! begun)
                    {
                        begun = true;
                        if (! h.startsWith(HTTP))
                            throw new ProtocolException("Illegal HTTP response" +
                                    " header: " + h);
                        // Extract Status Code
                        int sx, ex;
                        h = h.replace('\t', ' ');
                        // The status code sits between the first space after the version slash and
                        // the next space. For "HTTP/1.1 407 Proxy Authentication Required", sx is
                        // 4, i0 is 8, i1 is 12, so the status is 407 and the reason is "Proxy
                        // Authentication Required".
                        sx = h.indexOf('/');
                        if (sx >= 0)
                        {
                            String x = h.substring(sx + 1).trim();
                            int y = x.indexOf('.');
                            if (y >= 0)
                            {
                                try
                                {
                                    Integer.parseInt(x.substring(0,y));
                                }
                                catch (NumberFormatException fex)
                                {
                                    // Ignore http version if non-decimal
                                }
                                try
                                {
                                    Integer.parseInt(x.substring(y+1));
                                }
                                catch (NumberFormatException fex)
                                {
                                    // Ignore http version if non-decimal
                                }
                            }
                        }

                        int i0, i1;
                        i0 = h.indexOf(' ', sx+1);
                        i1 = h.indexOf(' ', i0+1);

                        if ( i0 < 0 )
                            throw new ProtocolException("Misunderstood" +
                                    " status header: "+ h);

                        String statusString;

                        // With no reason phrase, as in "HTTP/1.0 200", i1 is -1, so the rest of
                        // the line is the code and proxyReason stays null.
                        if (i1 >= 0)
                            statusString = h.substring(i0,i1).trim();
                        else
                            statusString = h.substring(i0).trim();

                        try
                        {
                            status = Integer.parseInt(statusString);
                        }
                        catch (NumberFormatException e)
                        {
                            throw new ProtocolException("Don't understand" +
                                    " status code: "+ h);
                        }
                        if (i1 >= 0)
                            proxyReason = h.substring(i1).trim();
                        continue;
                    }
                    else if (lastHeaderKey != null)
                    {
                        // Continuancing past header.
                        String oldValue =
                                (String) headers.get(lastHeaderKey);

                        // Here cx is -1, so substring(cx + 1) is the whole line, trimmed, and it
                        // is appended to the previous header's value with a comma.
                        if(oldValue==null)
                            headers.put(lastHeaderKey, h.substring(cx + 1).trim());
                        else
                            headers.put(lastHeaderKey,
                                    oldValue + "," + h.substring(cx + 1).trim());
                    }
                    else
                        throw new ProtocolException("Illegal HTTP response" +
                                " header: " + h);
                }
                else
                {
                    // Keys are stored in lower case, and the lookups below use lower-case names. A
                    // repeated header is joined with ",".
                    k = h.substring(0,cx).trim().toLowerCase(Locale.ENGLISH);
                    lastHeaderKey = k;
                    String oldValue =  (String)headers.get(k);
                    if(oldValue==null)
                        headers.put(k, h.substring(cx + 1).trim());
                    else
                        headers.put(k, oldValue + "," + h.substring(cx + 1).trim());
                }
            }

            // Process status code...

            switch (status)
            {

                // Reads the next response from the same stream without resending, since the server
                // has not yet given the final status.
                case 100:	// Status: Continue
                    sendRequest = false;
                    reconnect = false;
                    useCredentials = false;
                    continue;


                case 200:	// Status: OK
                case 203:	// Status: Non-Authoritative Information
                    // For a tunnel the socket itself is the result, and the bytes after the header
                    // belong to the tunnelled protocol.
                    if(tunnelling)
                    {
                        //Don't have to read anything
                        return cleanResult;
                    }
                    // A chunked body is wrapped so the caller reads the decoded body. Any other
                    // encoding returns the raw stream, which owns the still-open socket.
                    String encoding = (String)headers.get(TRANSFER_ENCODING.toLowerCase(Locale.ENGLISH));
                    if ( ENCODING_CHUNKED.equalsIgnoreCase(encoding) )
                        return new ChunkedHttpInputStream(is);
                    return is;


                case 301: // Status: Moved Permanently
                case 302: // Status: Found
                case 303: // Status: See Other
                case 307: // Status: Temporary Redirect
                    // A redirect without a Location header cannot be followed and ends the
                    // exchange with an exception.
                    String redirectURL =
                            (String) headers.get(LOCATION.toLowerCase(Locale.ENGLISH));
                    if ( redirectURL == null )
                        throw new UnknownHostException("Cannot find new Location!");

                /*  -------------------------------------------------------------------
                    Credentials are not sent to the redirected location.
                 -------------------------------------------------------------------*/

                    closeUnlessBase(httpSocket, baseSocket);
                    // The Location must parse as an absolute URL; otherwise the constructor's
                    // IOException reaches the outer catch.
                    parsedURL = new ParsedURL(redirectURL.trim());
                    // A direct fetch moves its connection target to the new host and port, so the
                    // next pass connects straight to them; a proxied fetch keeps its proxy.
                    if (!proxying)
                    {
                        proxyHost = parsedURL.getHost();
                        proxyPort = parsedURL.getPort();
                    }
                    useCredentials = false;//authenticate

                    continue;

                case 407: // Status: Proxy Authentication Required */
                case 401: // Status: Unauthorized

                    String authHeaders;
                    // A 401 carries its challenges in WWW-Authenticate and a 407 in
                    // Proxy-Authenticate; when the header is absent, the parser receives null.
                    if(status == 401)
                        authHeaders = (String) headers.get(WWW_AUTHENTICATE.toLowerCase(Locale.ENGLISH));
                    else
                        authHeaders = (String) headers.get(PROXY_AUTHENTICATE.toLowerCase(Locale.ENGLISH));

                    // Account for more than one valid authentication header.
                    AuthHeaderParser ahp = new AuthHeaderParser(authHeaders);

                    // Discard the remaining available data
                    readRemaining(is);
                    // rethrow exception for handling higher up.
                    throw new AuthRequiredException(ahp);


                // The reason phrase from the status line is appended, and it is "null" when the
                // line had none.
                case 404:	// Status: Not Found
                    throw new FileNotFoundException("Resource not found: " + proxyReason);


            /*	--------------------------- Default: Exceptions ----------------------------- */

                default:
                    // Also reached with status 0 when the response had no status line at all, for
                    // example when the stream ended at once.
                    throw new ProtocolException("General Protocol Exception : "+ status+' ' + proxyReason);


            } // End Switch...
        }//while
        }
        catch (IOException e)
        {
            // Any failure closes a socket this method opened, but never the caller's base socket,
            // which the caller still owns; the exception is then rethrown unchanged.
            closeUnlessBase(httpSocket, baseSocket);
            throw e;
        }
        catch (RuntimeException e)
        {
            closeUnlessBase(httpSocket, baseSocket);
            throw e;
        }
    }

    //------------------------------------------------------------------------------
    private static void closeUnlessBase(Socket socket, Socket baseSocket)
    {
        // Nothing is closed when no socket was opened or when the socket is the caller's.
        if (socket == null || socket == baseSocket)
            return;
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // Nothing more to do.
        }
    }

    //------------------------------------------------------------------------------
    private static void readRemaining(InputStream is)
    {
        try
        {
            int i;
            long l;
            // Skips only the bytes already available without blocking. It stops when none are
            // reported or skip returns a negative count, and it swallows any exception.
            while( (i = is.available()) > 0 )
            {
                l = is.skip(i);
                if (l < 0) break;
            }
        }
        catch (Exception ioe)
        {
            // Not too worried about this....
        }
    }


    /** Parsed URL **/
    static class ParsedURL
    {
        private final String urlString;
        private final URL url;
        private final String host;
        private final String prefix;
        private final String scheme;
        private final String authority;
        private final String suffix;

        /**
         * Port is not final because the URL constructor assigns it twice, first from the URL and
         * then the default of 80 when none is given.
         */
        private int port;


        /**
         * ParsedURL: Constructor
         */
        public
        ParsedURL(String urlString)
                throws IOException
        {
            this.urlString = urlString;
            try {
                // Parsing is left to java.net.URL, and a MalformedURLException is rethrown as an
                // IOException naming the input.
                url = new URL(this.urlString);
            }
            catch (MalformedURLException me)
            {
                throw new IOException("INVALID_PAC_URL: "+this.urlString);
            }
            host = url.getHost();
            int x, lim;
            // The host is located by its first occurrence in the raw string, and everything before
            // it becomes the prefix.
            x = this.urlString.indexOf(host);
            if (x<0)
            {
                throw new IOException("INVALID_PAC_URL: "+this.urlString);
            }
            this.prefix = this.urlString.substring(0,x);
            lim = this.prefix.length();
            int sch;
            sch = this.prefix.indexOf(':');
            if (sch >= 0)
            {
                while (sch<lim-1 && this.prefix.charAt(sch+1) == '/')
                    sch++;
                this.scheme = this.prefix.substring(0,sch+1);
            }
            else
            {
                this.scheme = "";
            }
            this.authority = this.prefix.substring(sch+1);
            x+=host.length();

            int y;
            // The suffix starts at the first slash after the host, so the example above gives
            // "/a/b" as the GET path.
            y=this.urlString.indexOf('/',x);
            if (y>=0)
                this.suffix = this.urlString.substring(y);
            else
                this.suffix = this.urlString.substring(x);

            // Determine port to which to connect.
            port = url.getPort();
            // URL.getPort returns -1 when the URL names no port, and HTTP's default of 80 is used
            // then.
            if ( port < 0 )
            {
                port = 80;
            }
        }

        /**
         * ParsedURL: Constructor
         */
        public ParsedURL(String host, int port)
        {
            // Used only for tunnelling: just the host and port are set, and every getter that
            // depends on a URL returns null.
            this.url=null;
            this.suffix=null;
            this.authority=null;
            this.scheme=null;
            this.prefix=null;
            this.urlString=null;
            this.host   =host;
            this.port   =port;
        }//HostPort

        // Getters...
        public String getHost()        { return this.host;}
        public String getPrefix()      { return this.prefix;}
        public String getScheme()      { return this.scheme;}
        public String getAuthority()   { return this.authority;}
        public String getSuffix()      { return this.suffix;}
        public int    getPort()        { return this.port; }
        /**
         * Returns the string exactly as given, which a proxied GET sends as its request target.
         */
        public String getURL()         { return this.urlString; }
    }

}
