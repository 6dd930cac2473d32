package com.pelvaro.sdk.cgp;

import com.pelvaro.sdk.cgp.services.DataConsumer;
import com.pelvaro.sdk.cgp.services.TcpProxyService;

/**
 * Test front end for the TCP proxy service used by ConnectListener: holds the service and prints
 * what arrives on the connection it opens.
 */
class ProxyUi implements DataConsumer {
    final TcpProxyService tcpSvc;

    ProxyUi(TcpProxyService tcpSvc) {
        this.tcpSvc = tcpSvc;
    }

    public void connectionClosed() {
        System.out.println("Connection closed");
    }

    public void connectionOpenResponse(boolean success) {
        System.out.println(success ? "Connection opened" : "Connection refused");
    }

    public void consumeData(byte[] data, int offset, int length) {
        System.out.println(new String(data, offset, length));
    }
}
