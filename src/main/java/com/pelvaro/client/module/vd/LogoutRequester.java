package com.pelvaro.client.module.vd;

// A module that can ask the server to log the session off.
public interface LogoutRequester {

	void logoutRequest();
}
