/*
 * Callbacks a connection attempt reports its progress and outcome to, and the source of the
 * Android Context and Handler it needs.
 */
package com.pelvaro.client.io.net.ip;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.client.io.net.ip.proxy.CGPProxy;

public abstract interface ConnectionStartupListener {
    void connectInit(String hostport);

    void connectAttempt(String hostport);

    void reliabilitySet(CGPProxy ssl);

    void sslOverheadSet(int level);

    void connectFailed();

    void connectSuccess();

    Context getContext();

    Handler getHandler();
}
