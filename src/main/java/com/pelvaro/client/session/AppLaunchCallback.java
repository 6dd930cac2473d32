package com.pelvaro.client.session;

/**
 * Passed along with a request to launch an application in the session.
 */
public interface AppLaunchCallback
{
}
