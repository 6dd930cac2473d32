package com.pelvaro.client.module.wd;

// Told when the server switches the session between graphics (1) and text (2) mode.
public interface ModeChangeListener {

	void modeChange(int mode);
}
