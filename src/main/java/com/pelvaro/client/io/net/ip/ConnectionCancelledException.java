package com.pelvaro.client.io.net.ip;

import java.io.IOException;

/**
 * Signals that the connection attempt was cancelled by the user; the transport driver ends
 * quietly instead of reporting an error.
 */
public class ConnectionCancelledException extends IOException
{
}
