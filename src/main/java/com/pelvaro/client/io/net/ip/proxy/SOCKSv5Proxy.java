package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.io.net.ip.Authenticator;
import com.pelvaro.client.io.net.ip.ConnectionStartupListener;
import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.client.io.net.ip.HostPort;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * Implementation of the SOCKS version 5 proxy protocol. 
 */
public final class SOCKSv5Proxy extends ProxyAuth {
    
    private static final byte SOCKS_VERSION      = 0x05;
    private static final byte SOCKS4_REPLY       = 0x00;
    private static final byte SOCKS_CONNECT      = 0x01;
    private static final byte SOCKS_AUTH_PACKET  = 0x01;
    
    private static final byte SOCKS_BASIC_METHOD = 0x00;
    private static final byte SOCKS_AUTH_METHOD  = 0x02;
    
    private static final byte SOCKS_ADDR_TYPE_IPV4 = 0x01;
    private static final byte SOCKS_ADDR_TYPE_DOM  = 0x03;
    private static final byte SOCKS_ADDR_TYPE_IPV6 = 0x04;
    
    private static final byte SOCKS_TRUE = 0x00;
    
    private static final String SOCKS_REALM = "SOCKS";
    private static final int SOCKS5_RESPONSE_LENGTH = 0x02;
    private static final int SOCKS5_AUTH_HEADER_LENGTH = 0x04;
    private static final int SOCKS4_RESPONSE_LENGTH = 0x08;
    
    /**
     * Static, so stored credentials are shared by every SOCKSv5Proxy in the process and persist
     * across connections.
     */
    static private final Hashtable proxyDetails = new Hashtable();
    private boolean sslEnabled = false;
    
    public SOCKSv5Proxy(HostPort hostPort, Authenticator auth,  String username, String password) {
        super (hostPort, auth, username, password);
    }
    
    protected Hashtable getCredentialsHash() {
        return  proxyDetails;
    }
    
    /**
     * Order is fixed: method negotiation, optional username/password exchange, then CONNECT. Each
     * reply is read before the next request is sent.
     */
    public Socket connect (Socket baseSocket, HostPort entryPoint, ConnectionStartupListener csl) throws ProxyException, RetryException {
        
        InputStream input;
        OutputStream output;
        
        try {
            input  = baseSocket.getInputStream();
            output = baseSocket.getOutputStream();
        }
        catch (IOException e) {
            // sslEnabled only selects the CSG-specific message keys.
            throw new ProxyException ( sslEnabled? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", e, (String) null);
        }
        
        // Send our methods.
        // We always send both the basic and auth methods.
        sendMethods (output);
        
        // Read the chosen method and authenticate if required.
        if (! checkResponse (input, output))
            throw new ProxyException("PRXY_CONNECTION_ERROR", (String) null);
        
        // Now send connect, assuming method discovery and authorisation succeeded.
        try {
            sendConnect (output, entryPoint);
        } catch (IOException e) {
            throw new ProxyException( sslEnabled? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", e, (String) null);
        }
        
        if (! readConnectReply (input))
            throw new ProxyException("PRXY_CONNECTION_ERROR", (String) null);
        
        return baseSocket;
    }
    
    public void setSSLEnabled(boolean ssl)
    {
        this.sslEnabled = ssl;
    }
    
    // Method to send connect request to CSG...
    private void sendConnect (OutputStream output, HostPort entryPoint) throws IOException {
        int counter = 0;
        byte[] addrbuf = new byte[262];
        String charset;
        
        // Request layout is VER CMD RSV ATYP ADDR PORT. The longest domain form is 3+1+1+255+2 =
        // 262 bytes, exactly the buffer size.
        addrbuf[counter++] = SOCKS_VERSION;
        addrbuf[counter++] = SOCKS_CONNECT;
        addrbuf[counter++] = 0x00; // Reserved
        
        if (Util.isDottedQuad (entryPoint.host)) {
            
            addrbuf[counter++] = SOCKS_ADDR_TYPE_IPV4;
            
            InetAddress ia = InetAddress.getByName (entryPoint.host);
            byte[] addr = ia.getAddress();
            System.arraycopy (addr, 0, addrbuf, counter, 4);
            counter += 4;
            
            addrbuf[counter++] = (byte) (entryPoint.port >> 8);
            addrbuf[counter++] = (byte) entryPoint.port;
            
            output.write (addrbuf, 0, counter);        	
        } 
        else {
            addrbuf[counter++] = SOCKS_ADDR_TYPE_DOM;
            
            // Now add the domain name.
            // Per spec, we use ASCII for this.
            charset = Platform.getEncodingFor("ASCII");
            byte addr[] = entryPoint.host.getBytes(charset);
            // Truncation keeps the length within one byte. A 12-byte name gives 3+1+1+12+2 = 19
            // bytes written.
            int count = Math.min(addr.length, 255);
            
            // Send the length of the string as a byte followed by the string
            addrbuf[counter++] = (byte)count;
            System.arraycopy(addr, 0, addrbuf, counter, count);
            counter += count;
            
            addrbuf[counter++] = (byte)(entryPoint.port >> 8);
            addrbuf[counter++] = (byte) entryPoint.port;
            
            output.write (addrbuf, 0, counter);
        }
    }
    
    // This method is used to read a connect response from CSG.
    private boolean readConnectReply (InputStream input) throws ProxyException {
        boolean result;
        
        result = false;  // Start by assuming failure.
        
        // Read the version, reply code and reserved byte.
        byte[]   ackBuffer = new byte[3];
        try {
            // Reads VER REP RSV. Only the reply code is examined.
            int count = readFully (input, ackBuffer, 0, 3);
            if (count != ackBuffer.length) {
                throw new ProxyException(sslEnabled? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String)null);
            }
            // On a non-zero code the bound address is left unread and false is returned, so
            // connect fails before the stream is used again.
            if (ackBuffer[1] == 0)
            {
                result = true;     // This response is good (Success).
                // Skip the bound address and port, they are not used.
                ignoreAddress(input);
                ignorePort(input);
            }
        } catch (IOException e) {
            throw new ProxyException(sslEnabled? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String)null);
        }
        
        return result; 
    }
    
    // Method to read and discard the Address from the ingress stream.
    private void ignoreAddress(InputStream input) throws IOException
    {
        // 512 bytes holds any domain address, whose length byte caps it at 255.
        byte[] buffer = new byte[512];
        int count;
        int c;
        int addressType;
        
        addressType = input.read();
        
        switch (addressType) {
        case -1:
            throw new EOFException();
        case SOCKS_ADDR_TYPE_IPV4:
            count = readFully (input, buffer, 0, 4);
            if (count != 4) {
                throw new SocketException("Error in read IPV4 address.");
            }
            break;
        case SOCKS_ADDR_TYPE_DOM:
            c = input.read();
            if (c==-1) throw new EOFException();
            count = c;
            c = readFully (input, buffer, 0, count);
            if (c != count) {
                throw new SocketException("Error in read domain name address.");
            }
            break;
        // An IPv6 bound address fails the connection even after the proxy reported success.
        case SOCKS_ADDR_TYPE_IPV6:
            throw new SocketException("IPv6 not supported for SOCKS.");
        default:
            throw new SocketException("Unrecognised SOCKS address type: " + addressType);
        }
    }
    
    // Read and discard the port from the ingress stream.
    private void ignorePort(InputStream input) throws IOException
    {
        byte[] buffer = new byte[2];
        int count;
        
        count = readFully (input, buffer, 0, 2);
        if (count != 2) {
            throw new ProxyException(sslEnabled? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String)null);
        }
    }
    
    // Method to choose the authentication method for CSG.
    // We just send both basic and auth here.
    private void sendMethods (OutputStream output) throws ProxyException {
        // Greeting is VER, NMETHODS=2, then no-auth (0) and username/password (2).
        byte[] methodsBuffer = new byte[4];
        int count = 0;
        
        methodsBuffer[count++] = SOCKS_VERSION;
        methodsBuffer[count++] = 0x02;
        methodsBuffer[count++] = SOCKS_BASIC_METHOD;
        methodsBuffer[count++] = SOCKS_AUTH_METHOD;
        
        try {
            output.write (methodsBuffer, 0, count);
        } catch (IOException e) {
            throw new ProxyException(sslEnabled? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String)null);
        }
    }
    
    // Check the response after sending the methods.
    private boolean checkResponse (InputStream input, OutputStream output) throws ProxyException, RetryException {
        boolean result;
        int count;
        
        result = false;
        
        byte[] ackBuffer = new byte[256];
        
        try {
            // Two bytes are read. A reply starting with 0 is read on to 8 bytes as a SOCKS4 reply,
            // and any size other than 2 or 8 is rejected.
            count = readFully (input, ackBuffer, 0, SOCKS5_RESPONSE_LENGTH);
            if (count == SOCKS5_RESPONSE_LENGTH && ackBuffer[0] == SOCKS4_REPLY) {
                count += readFully (input, ackBuffer, count, SOCKS4_RESPONSE_LENGTH - SOCKS5_RESPONSE_LENGTH);
            }
        }
        catch (IOException e) {
            throw new ProxyException (sslEnabled? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", e, (String) null);
        }
        
        // An 8-byte reply starting with 0 passes with result false, so connect reports a
        // connection error rather than a SOCKS error.
        if (count == 8 ) {
            // This must be Socks4 so we should give up and produce an error
            if( ackBuffer[0] != SOCKS4_REPLY) {
                throw new ProxyException("PRXY_SOCKS_ERROR", (String) null);
            }
        } else if (count != SOCKS5_RESPONSE_LENGTH) {
            throw new ProxyException (sslEnabled? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String) null);
        }
        else if (ackBuffer[0] != SOCKS_VERSION) {
            throw new ProxyException (sslEnabled? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String) null);
        } else {
            
            // Switch on the response code from CSG.
            switch (ackBuffer[1]) {
            case SOCKS_BASIC_METHOD:
                result = true;
                break;
            case SOCKS_AUTH_METHOD:
                // Stored credentials win. If none are stored, the caller's non-empty username and
                // password are stored. If still none, or the stored ones are marked invalid, the
                // user is prompted.
                Credentials creds = getCredentials(); 
                // Use the caller's credentials if none are stored yet,
                // otherwise ask the user when the stored ones are not valid.
                
                if ((creds == null) && (!Util.isEmpty(username)) && (!Util.isEmpty(password))) {
                    creds = new Credentials(username,password);
                    replaceCredentials( creds);
                } 
                else if (creds == null || (creds != null && ! creds.hasValidCredentials)) {
                    // A null answer, for example a cancelled prompt, clears stored credentials and
                    // fails fatally.
                    creds = auth.getUserCredentials (SOCKS_REALM, proxyHostPort.toString());
                    
                    if (creds == null)
                    {
                        clearCredentials();
                        throw new FatalProxyException(sslEnabled? "PRXY_AUTH_FAILED_ERROR_CSG" : "PRXY_AUTH_FAILED_ERROR_SOCKS", null);	
                    }
                    // Counts prompts. hasCountExceeded uses this count to cap retries.
                    incrementDisplayCount();
                    replaceCredentials(creds);
                }
                sendAuthentication (output,creds);
                // On rejection the outcome is fatal once the count is exceeded. RetryException is
                // thrown when no prompt was shown yet or the user agrees to retry. Otherwise the
                // outcome is fatal.
                if(!readAuthenticationResponse (input) ) {
                    if (hasCountExceeded()) {                        
                        clearCredentials();
                        throw new FatalProxyException(sslEnabled? "PRXY_AUTH_FAILED_ERROR_CSG" : "PRXY_AUTH_FAILED_ERROR_SOCKS", null);	
                    }
                    // allow user to retry by opening question dialog.
                    if (( getDisplayCount() == 0) || auth.showQuestionDialog()) {
                        throw new RetryException();
                    }
                    else {
                        clearCredentials();
                        throw new FatalProxyException(sslEnabled? "PRXY_AUTH_FAILED_ERROR_CSG" : "PRXY_AUTH_FAILED_ERROR_SOCKS", null);	
                    }
                }
                // Marked valid so later connections reuse these credentials without prompting.
                creds.isValidCredentials(true);
                result = true;     // This response is good - Success
                break;
            default:
                // It is not one of the accepted methods,
                // i.e. 0xff is no acceptable authentication, and 0x03-0x7f is iana assigned,
                // and 0x80-0xfe is vendor definable.                
                
                throw new ProxyException(sslEnabled? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String)null);
            }
        }
        return result;	
    }
    
    // Method added to send user name and password for authentication.
    private void sendAuthentication (OutputStream output,Credentials credentials) throws ProxyException {
        // Max packet is 1+1+255+1+255 = 513 bytes. Names use the default charset and each field is
        // truncated to 255 bytes.
        byte[] bytes = new byte[514];
        int counter = 0;
        
        // Build a buffer and write it out at once.
        int ul = 0;
        int pl = 0;
        byte[] ub = null;
        byte[] pb = null;
        
        // Convert from Strings to byte arrays and get lengths, but don't flood buffer...
        ub = credentials.username.getBytes();
        pb = credentials.password.getBytes();
        ul = Math.min (ub.length, 255);
        pl = Math.min (pb.length, 255);
        
        bytes[counter++] = SOCKS_AUTH_PACKET;
        bytes[counter++] = (byte) ul;
        System.arraycopy (ub, 0, bytes, counter, ul);
        counter += ul;
        bytes[counter++] = (byte) pl;
        System.arraycopy (pb, 0, bytes, counter, pl);
        counter += pl;
        
        try {
            output.write (bytes, 0, counter);
        } catch (IOException e) {
            throw new ProxyException(sslEnabled? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", e, (String)null);
        }
    }
    
    // Read the Auth response...
    private boolean readAuthenticationResponse (InputStream input)  throws ProxyException {
        
        boolean retVal = false;
        
        byte[] ackBuffer = new byte[2];
        
        try {
            // auth version   - 1 byte.
            // response code  - 1 byte.
            int count = readFully (input, ackBuffer, 0, 2);
            // Status 0 is success. The version byte is not checked, and a read failure also yields
            // false.
            if (count == 2 && ackBuffer[1] == 0)
            {
                retVal = true;
                
            }
        } catch (IOException e) {
            // A read failure counts as failed authentication.
        }
        
        return retVal;
    }
}
