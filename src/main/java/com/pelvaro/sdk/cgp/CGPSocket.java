package com.pelvaro.sdk.cgp;

import com.pelvaro.sdk.cgp.services.DataConsumer;
import com.pelvaro.sdk.cgp.services.TcpProxyService;
import com.pelvaro.sdk.cgp.services.WriteStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A {@link Socket} like class to open TCP connections over a CGP tunnel that
 * is carried by a lower socket.
 */
public final class CGPSocket extends Socket {

    /**
     * The TCP proxy service used to open TCP connections over the CGP tunnel.
     */
    private final TcpProxyService tcpSvc = new TcpProxyService();

    /** The {@link InputStream} returned by {@link #getInputStream}. */
    private final InputStream inputStream = new CGPInputStream();

    /** The {@link OutputStream} returned by {@link #getOutputStream}. */
    private final OutputStream outputStream = new CGPOutputStream();

    /**
     * Set to <code>true</code> once {@link CGPUser#sessionAccepted} has been
     * called. This is needed to ensure that no tunnel packets are send before
     * that has happened, or to complete a reconnect operation after
     * {@link CGPUser#sessionResumed} has been called.
     */
    private boolean connected = false;

    /**
     * Set to <code>true</code> once {@link DataConsumer#connectionClosed} has
     * been called.
     */
    private boolean channelClosed = false;

    /** Set to <code>true</code> once the input stream has been closed. */
    private boolean inputClosed = false;

    /**
     * Set to <code>true</code> once {@link CGPUser#sessionClosing} has been
     * received.
     */
    private boolean outputClosed = false;

    /**
     * Set to <code>true</code> once the end of the remote stream has been
     * reached.
     */
    private boolean eofReached = false;

    /**
     * Set to <code>true</code> or <code>false</code> once
     * {@link DataConsumer#connectionOpenResponse} has been called,
     * respectively.
     */
    private Boolean tcpSvcConnected = null;

    /** Buffered data that was received over the tunnel. */
    private LinkedList receivedData = new LinkedList();

    /** Total size of the data buffered in receivedData. */
    private int dataSize = 0; 

    /**
     * Exception raised while writing to the lower socket, or
     * <code>null</code> if no exception has happened yet.
     */
    private IOException writeException = null;

    /** Buffer to read data from the underlying socket. */
    private byte[] inputBuffer = new byte[8192];

    /**
     * The socket used to send and receive tunnel data. It is replaced when
     * the tunnel is reconnected.
     */
    private Socket lower;

    /** An optional reconnector. */
    private final CGPReconnector reconnector;

    /**
     * The output stream to the lower socket.
     */
    private OutputStream socketOutput;

    /**
     * The input stream to the lower socket.
     */
    private InputStream socketInput;

    /** The CGP core code used to encode and decode CGP packets. */
    private final CGPCore cgpCore;

    /** A write stream for the tunnel. */
    private final WriteStream writeStream;

    /**
     * Creates a new CGPSocket that uses the supplied lower socket as data
     * carrier, without reconnection support.
     * 
     * @param connection
     *        The lower {@link Socket} used to transfer data.
     * @param host
     *        The host to connect to.
     * @param port
     *        The port to connect to.
     * @throws IOException
     *         If the CGPSocket cannot be created.
     */
    public CGPSocket(Socket connection, String host, int port)
            throws IOException {
        this(connection, host, port, null);
    }

    /**
     * Creates a new CGPSocket that uses the supplied lower socket as data
     * carrier and starts using the supplied {@link CGPReconnector} to reconnect
     * lost connections.
     * 
     * @param connection
     *        The lower {@link Socket} used to transfer data. If no reconnector
     *        is specified this socket is also used to indicate that the tunnel
     *        is closed.
     * @param host
     *        The host to connect to.
     * @param port
     *        The port to connect to.
     * @param reconnector
     *        An optional {@link CGPReconnector} implementation that reconnects
     *        the tunnel in case the connection is lost.
     * @throws IOException
     *         If the CGPSocket cannot be created.
     */
    public CGPSocket(Socket connection, String host, int port,
            CGPReconnector reconnector) throws IOException {
        this(connection, host, port, reconnector, null);
    }

    /**
     * Creates a new CGPSocket that uses the supplied lower socket as data
     * carrier and starts using the supplied {@link CGPReconnector} to reconnect
     * lost connections.
     * 
     * @param connection
     *        The lower {@link Socket} used to transfer data. If no reconnector
     *        is specified this socket is also used to indicate that the tunnel
     *        is closed.
     * @param host
     *        The host to connect to.
     * @param port
     *        The port to connect to.
     * @param reconnector
     *        An optional {@link CGPReconnector} implementation that reconnects
     *        the tunnel in case the connection is lost.
     * @param ticket
     *        An optional ticket to be supplied to the remote end point.
     * @throws IOException
     *         If the CGPSocket cannot be created.
     */
    public CGPSocket(Socket connection, String host, int port,
            CGPReconnector reconnector, byte[] ticket) throws IOException {

        lower = connection;
        this.reconnector = reconnector;

        // create cgp core and register all services
        cgpCore = new CGPCore(new UserImpl(),
                new CGPService[] {tcpSvc});

        // enable reliability if reconnects are in place
        if (reconnector != null) {
            // Reliability is only enabled when a reconnector exists, since a resumed session is
            // only possible after performReconnect swaps in a new lower socket.
            cgpCore.enableReliability();
        }

        // transmit ticket
        if (ticket != null) {
            cgpCore.setSecurityTicket(0, ticket);
        }

        // UserImpl.writeData writes to socketOutput, so both lower streams are fetched before
        // cgpCore.connect(), which can already produce tunnel data.
        socketOutput = lower.getOutputStream();
        socketInput = lower.getInputStream();

        // connect CGP
        cgpCore.connect();
        // wait for tunnel connect
        while (!connected) {
            // The handshake is driven by this thread. Each pumpData call feeds lower socket bytes
            // to cgpCore until UserImpl.sessionAccepted sets connected. A false return means the
            // lower socket hit end of stream first.
            if (!pumpData()) {
                throw new EOFException("Connection closed during handshake");
            }
        }

        // The TCP channel is opened only after connected is true, so no tunnel packets are sent
        // before sessionAccepted.
        writeStream = tcpSvc.openConnection(host, port, new DataConsumerImpl());
        // tcpSvcConnected stays null until connectionOpenResponse arrives. It then holds TRUE or
        // FALSE, and FALSE ends construction with an exception.
        while (tcpSvcConnected == null) {
            if (!pumpData()) {
                throw new EOFException("Connection closed during handshake");
            }
        }
        if (!tcpSvcConnected.booleanValue()) {
            throw new EOFException("Failed to connect tcp service tunnel");
        }
    }

    /** Reads more data from the CGP tunnel if no data was buffered yet. */
    private void getMoreData() throws IOException {
        // Once the channel is closed nothing more is read. Callers then treat a dataSize of 0 as
        // end of stream.
        if (channelClosed) {
            return;
        }

        // A write failure seen by UserImpl.writeData is stored rather than thrown, so it surfaces
        // here on the read path. It then goes through the same reconnect decision as a read
        // failure.
        IOException ex = writeException;
        // Pumps until at least one byte is buffered. DataConsumerImpl.consumeData is reached from
        // inside pumpData through cgpCore.dataArrived, which is how dataSize grows.
        while (dataSize < 1) {
            if (ex != null) {
                if (reconnector == null || !reconnector.shouldReconnect(ex)) {
                    throw ex;
                }
                performReconnect(ex);
                // Both the local and the stored exception are cleared, so a failure from before
                // the reconnect is not handled twice.
                ex = writeException = null;
                // Data that came with the reconnect's answer is already buffered.
                continue;
            }
            try {
                if (!pumpData()) {
                    // End of stream on the lower socket returns with dataSize still 0 and
                    // eofReached set. Readers report -1.
                    if (reconnector == null || outputClosed || !cgpCore.isConnected()) {
                        return;
                    }
                    // Not finished, so the lower connection was lost (also a reset that a write
                    // on another thread collected first shows here only as end of stream): it
                    // takes the reconnect decision like a read failure.
                    eofReached = false;
                    throw new EOFException("Lower connection ended");
                }
            } catch (IOException e) {
                // A read failure is kept and handled at the top of the loop, either by
                // reconnecting or by rethrowing it.
                ex = e;
            }
        }
    }

    /**
     * Swaps in a new lower socket from the reconnector and waits until cgpCore reports the session
     * resumed. Every IOException in the try block, including a null socket, calls reconnectFailed
     * before it is rethrown. reconnectSucceeded is only called after the wait loop completes.
     */
    private void performReconnect(IOException exception) throws IOException {
        // temporarily stop CGPCore while reconnecting
        cgpCore.suspend();
        try {
            // connected is cleared before resume, so the loop below waits for a fresh
            // sessionResumed or sessionAccepted.
            connected = false;
            // reconnect
            Socket oldLower = lower;
            lower = reconnector.reconnectSocket();
            if (oldLower != null && oldLower != lower) {
                try {
                    oldLower.close();
                } catch (IOException closeEx) {
                    // the old connection is already unusable
                }
            }
            if (lower == null) {
                // A null socket means no reconnection was made, so the original failure is
                // rethrown. The catch below still calls reconnectFailed.
                throw exception;
            }
            socketOutput = lower.getOutputStream();
            socketInput = lower.getInputStream();
            cgpCore.resume();
            // wait for tunnel reconnect
            while (!connected) {
                if (!pumpData()) {
                    throw new EOFException("Connection closed during reconnect");
                }
            }
        } catch (IOException ex) {
            reconnector.reconnectFailed();
            throw ex;
        }
        reconnector.reconnectSucceeded();
    }

    /**
     * Reads some bytes from the lower socket and decodes them as CGP data.
     * 
     * @return <code>true</code> if the operation was successful or
     *         <code>false</code> if the lower socket has been closed and the
     *         CGP socket should no longer be used.
     * @throws IOException
     *         If an IO error happens.
     */
    private boolean pumpData() throws IOException {
        boolean success = false;

        // Blocks until the lower socket yields bytes or ends. One read may decode any number of
        // CGP packets, including none that carry user data, and still counts as success.
        int charsRead = socketInput.read(inputBuffer);
        if (charsRead == -1) {
            eofReached = true;
        } else {
            cgpCore.dataArrived(inputBuffer, 0, charsRead);
            success = true;
        }

        return success;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        try {
            // Close notifications are only sent while the core is connected and sessionClosing has
            // not arrived. Both flags are then set, so a repeated close() sends nothing.
            if (cgpCore.isConnected() && !outputClosed) {
                // send out close notification
                if (!channelClosed) {
                    writeStream.close();
                    channelClosed = true;
                }
                cgpCore.close(false);
                outputClosed = true;
            }
        } finally {
            // The lower socket is closed in finally, even if sending the notifications throws.
            // Clearing lower first keeps a repeated close() from closing it again.
            Socket lowerReference = lower;
            lower = null;
            if (lowerReference != null) {
                lowerReference.close();
            }
        }
    }

    /** Does nothing: close() ends the tunnel. */
    @Override
    public void shutdownInput() {
    }

    /** Does nothing, as {@link #shutdownInput}. */
    @Override
    public void shutdownOutput() {
    }

    /** {@inheritDoc} */
    @Override
    public InetAddress getInetAddress() {
        return lower.getInetAddress();
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    /** {@inheritDoc} */
    @Override
    public InetAddress getLocalAddress() {
        return lower.getLocalAddress();
    }

    /** {@inheritDoc} */
    @Override
    public int getLocalPort() {
        return lower.getLocalPort();
    }

    /** {@inheritDoc} */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    /** {@inheritDoc} */
    @Override
    public int getPort() {
        return lower.getPort();
    }

    /** {@inheritDoc} */
    @Override
    public int getSoLinger() throws SocketException {
        return lower.getSoLinger();
    }

    /** {@inheritDoc} */
    @Override
    public int getSoTimeout() throws SocketException {
        return lower.getSoTimeout();
    }

    /** {@inheritDoc} */
    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return lower.getTcpNoDelay();
    }

    /** {@inheritDoc} */
    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        lower.setSoLinger(on, linger);
    }

    /** {@inheritDoc} */
    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        lower.setSoTimeout(timeout);
    }

    /** {@inheritDoc} */
    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        lower.setTcpNoDelay(on);
    }

    /**
     * Input stream returning the data received over the tunnel.
     */
    private class CGPInputStream extends InputStream {

        /** {@inheritDoc} */
        public int available() throws IOException {
            if (inputClosed) {
                throw new SocketException("Connection closed");
            }

            if (eofReached) {
                return 0;
            }
            if (dataSize == 0 && !channelClosed && socketInput.available() > 0) {
                pumpData();
            }
            return dataSize;
        }

        /** {@inheritDoc} */
        public void close() {
            inputClosed = true;
            // The buffers are kept: a read that passed its inputClosed check on another thread
            // still walks them.
        }

        /**
         * Implementation is a no-op.
         */
        public void mark(int readlimit) {
            // empty
        }

        /** {@inheritDoc} */
        public boolean markSupported() {
            return false;
        }

        /** {@inheritDoc} */
        public int read() throws IOException {
            if (inputClosed) {
                throw new SocketException("Connection closed");
            }

            int result;
            getMoreData();
            if (dataSize == 0) {
                result = -1;
            } else {
                byte[] b = new byte[1];
                // Delegates so the single byte comes out of the buffer list like any other read.
                read(b, 0, 1);
                result = (b[0] & 0xFF);
            };

            return result;
        }

        /** {@inheritDoc} */
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        /** {@inheritDoc} */
        public int read(byte[] b, int off, int len) throws IOException {
            int result;
            if (inputClosed) {
                throw new SocketException("Connection closed");
            }
            if (eofReached) {
                result = -1;
            } else {
                getMoreData();
                if (dataSize == 0) {
                    result = -1;
                } else {
                    // Returns only what is buffered and never waits for the full len. Example:
                    // with len 40 and buffers of 30 and 50 bytes, the result is 40. The first
                    // buffer is read fully and removed, and the second stays with its remainder.
                    result = Math.min(len, dataSize);
                    int len2 = result;
                    ListIterator i = receivedData.listIterator();
                    while (i.hasNext() && len2 > 0) {
                        CGPBuffer next = (CGPBuffer) i.next();
                        int readNow = Math.min(len2, next.length);
                        // remove finished data packets
                        if (readNow == next.length) {
                            // Removing through the iterator does not affect the already fetched
                            // next, so its data is still read below.
                            i.remove();
                        }
                        next.readData(b, off, readNow);
                        off += readNow;
                        len2 -= readNow;
                        dataSize -= readNow;
                    }
                    // Relies on dataSize always equalling the sum of buffered lengths. A mismatch
                    // throws IllegalStateException.
                    if (len2 > 0) {
                        throw new IllegalStateException(
                                "Less data available than expected");
                    }
                }
            }
            return result;
        }

        /**
         * Implementation is a no-op.
         */
        public void reset() {
            // empty
        }

        /** {@inheritDoc} */
        public long skip(long n) throws IOException {
            long result;
            if (inputClosed) {
                throw new SocketException("Connection closed");
            }
            if (eofReached) {
                result = 0;
            } else {
                getMoreData();
                // Skips at most what is buffered after one getMoreData, so it can return fewer
                // than n bytes.
                int bytesToSkip = (int) Math.min(n, dataSize);
                int len2 = bytesToSkip;
                ListIterator i = receivedData.listIterator();
                while (i.hasNext() && len2 > 0) {
                    CGPBuffer next = (CGPBuffer) i.next();
                    int readNow = Math.min(len2, next.length);
                    // remove finished data packets
                    if (readNow == next.length) {
                        i.remove();
                    }
                    next.skipData(readNow);
                    len2 -= readNow;
                    dataSize -= readNow;
                }
                if (len2 > 0) {
                    throw new IllegalStateException(
                            "Less data available than expected");
                }
                result = bytesToSkip;
            }
            return result;
        }

    };

    /**
     * Transmits data over the tunnel. Writes issued after the session or the
     * channel has been closed throw a {@link SocketException}.
     */
    private class CGPOutputStream extends OutputStream {

        /** {@inheritDoc} */
        public void close() {
            // channelClosed is shared with CGPSocket.close and connectionClosed, so the channel
            // close is sent at most once.
            if (!channelClosed) {
                writeStream.close();
                channelClosed = true;
            }
        }

        /**
         * Implementation is a no-op.
         */
        public void flush() {
            // empty
        }

        /** {@inheritDoc} */
        public void write(int b) throws IOException {
            // outputClosed comes from sessionClosing, and channelClosed comes from either side
            // closing the channel.
            if (outputClosed || channelClosed) {
                throw new SocketException("Connection closed");
            }
            writeStream.writeData(new byte[] {(byte) b}, 0, 1);
        }

        /** {@inheritDoc} */
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        /** {@inheritDoc} */
        public void write(byte[] b, int off, int len) throws IOException {
            if (outputClosed || channelClosed) {
                throw new SocketException("Connection closed");
            }
            writeStream.writeData(b, off, len);
        }

    };

    /**
     * The TCP proxy service needs a {@link DataConsumer} to transmit received
     * TCP data and to signal related events.
     */
    private class DataConsumerImpl implements DataConsumer {

        /** {@inheritDoc} */
        public void connectionClosed() {
            channelClosed = true;
        }

        /** {@inheritDoc} */
        public void connectionOpenResponse(boolean success) {
            // Any value here ends the wait loop in the constructor.
            tcpSvcConnected = success ? Boolean.TRUE : Boolean.FALSE;
        }

        /** {@inheritDoc} */
        public void consumeData(byte[] data, int offset, int length) {
            // Data arriving after the input stream is closed is discarded. It is copied so the
            // buffer no longer depends on the caller's array once this returns.
            if (!inputClosed) {
                byte[] newData = new byte[length];
                System.arraycopy(data, offset, newData, 0, length);
                receivedData.add(new CGPBuffer(newData));
                dataSize += length;
            }
        }
    };

    /**
     * Implementation of the {@link CGPUser} interface needed by the
     * {@link CGPCore}.
     */
    private class UserImpl implements CGPUser {

        /**
         * Sets the connected flag. This is used to determine when a CGP
         * connection has been established, or reconnected after a connection
         * loss.
         */
        public void sessionAccepted() {
            connected = true;
        }

        /** Implementation is a no-op. */
        public void sessionClosed() {
            // empty
        }

        /**
         * Sets the output closed flag, meaning that no more data must be
         * written to the tunnel.
         */
        public void sessionClosing() {
            outputClosed = true;
        }

        /** Informs the socket that the CGP session has been reconnected. */
        public void sessionResumed() {
            // Sets the same flag that performReconnect waits on to finish a reconnect.
            connected = true;
        }

        /** Transmits tunneled data over the lower socket. */
        public void writeData(byte[] data, int offset, int length) {
            try {
                // The interface method cannot throw, so the exception is kept for getMoreData to
                // act on.
                socketOutput.write(data, offset, length);
            } catch (IOException ex) {
                writeException = ex;
            }
        }
    };

}
