package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.io.net.ip.ConnectionStartupListener;
import com.pelvaro.client.io.net.ip.HostPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Implementation of the SOCKS version 4 proxy protocol. 
 */ 
public final class SOCKSv4Proxy extends Proxy {
     
    private static final byte SOCKS_VERSION = 0x04;
    private static final byte SOCKS_CONNECT = 0x01;
    /**
     * The first byte of the reply must be 0, and 0x5a in the second byte means the request was
     * granted.
     */
    private static final byte SOCKS_REPLY_VERSION = 0x00;
    private static final byte SOCKS_REQUEST_GRANTED = 0x5a;
    
    public SOCKSv4Proxy(HostPort hostPort) {
        super (hostPort);
    }
    
    public Socket connect (Socket baseSocket, HostPort entryPoint, ConnectionStartupListener csl) throws ProxyException {
        InputStream input;
        OutputStream output;

        try {
            input = baseSocket.getInputStream();
            output = baseSocket.getOutputStream();
        } catch (IOException e) {
            // The (String) null cast selects the constructor whose third parameter is the overview
            // key rather than the Object[] arguments.
            throw new ProxyException("PRXY_SOCKS_ERROR", e, (String) null);
        }

        try {
            sendConnect (output, entryPoint);
        } catch (IOException e) {
            throw new ProxyException("PRXY_SOCKS_ERROR", e, (String) null);
        }

        // A well-formed reply that is not a grant gives a different key from a broken or
        // unreadable reply.
        if (! readConnectReply (input))
            throw new ProxyException("PRXY_CONNECTION_ERROR", (String) null);
       
        return baseSocket;        
    }
    
    private void sendConnect (OutputStream output, HostPort entryPoint) throws IOException {
        // 265 bytes covers the largest request: 4 header bytes, 4 address bytes, a 1-byte empty
        // user terminator, up to 255 name bytes and a final terminator.
        byte[] addrbuf = new byte[265];
        int counter = 0;
        
        addrbuf[counter++] = SOCKS_VERSION;
        addrbuf[counter++] = SOCKS_CONNECT;
        // The port is written big-endian, so 1494 (0x05D6) becomes 0x05 then 0xD6.
        addrbuf[counter++] = (byte) (entryPoint.port >> 8);
        addrbuf[counter++] = (byte) entryPoint.port;

        if (Util.isDottedQuad (entryPoint.host)) {
            // A dotted-quad literal is parsed directly, so the four bytes come from the string
            // itself.
            InetAddress ia = InetAddress.getByName(entryPoint.host);
            byte[] addr = ia.getAddress();
            System.arraycopy (addr, 0, addrbuf, counter, 4);
            counter += 4;
            addrbuf[counter++] = 0; // End with a null for name.
            // This path writes 9 bytes in total.
            output.write (addrbuf, 0, counter);
        } else {
            // Use SOCKS V4 domain mapped to IP mechanism
            //  (with an invalid IP of '1')
            addrbuf[counter++] = 0;
            addrbuf[counter++] = 0;
            addrbuf[counter++] = 0;
            addrbuf[counter++] = 1;

            // Next send the null terminated user name.
            // NULL user name, so just send the NULL
            addrbuf[counter++] = 0;

            // Now add the domain name - Per spec, we use ASCII for this.
            String charset = Platform.getEncodingFor("ASCII");
            byte addr[] = entryPoint.host.getBytes(charset);
            // Names longer than 255 bytes are cut, so a 300-byte name sends only its first 255.
            int count = Math.min(addr.length, 255);
            System.arraycopy(addr, 0, addrbuf, counter, count);
            counter += count;
            
            // Finally null terminate it.
            addrbuf[counter++] = 0;
            // The request length here is 9 + count + 1 bytes.
            output.write (addrbuf, 0, counter);
        }
    }
    
    private boolean readConnectReply (InputStream input) throws ProxyException {
        byte[] ackBuffer = new byte[8];
        int count = 0;
        
        try {
            // ack      - 1 byte.
            // accepted - 1 byte.
            // ip       - 4 bytes.
            // port     - 2 bytes.
            count = readFully (input, ackBuffer, 0, 8);
        } catch (IOException e) {
            throw new ProxyException ("PRXY_SOCKS_ERROR", e, (String) null);
        }

        // A short reply or a wrong first byte throws, whatever grant code the reply carries.
        if ((count != 8) ||
            (ackBuffer[0] != SOCKS_REPLY_VERSION)) {
            throw new ProxyException ("PRXY_SOCKS_ERROR", (String) null);
        }

        // The 'port' and 'ip' are ignored.
        return (ackBuffer[1] == SOCKS_REQUEST_GRANTED);
    }
}
