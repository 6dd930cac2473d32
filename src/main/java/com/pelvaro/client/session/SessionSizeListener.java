/*
 * Callback for objects told when the session size changes.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.graphics.CtxDimension;

public interface SessionSizeListener
{
    public void sessionSizeChanged(CtxDimension size);
}
