package com.pelvaro.client.module.vd;

// A module that can tell the session's colour mode.
public interface DisplayQuery {

	int getColorMode();
}
