package com.pelvaro.client.module.wd;

// Told when the answer to a ping request arrives.
public interface PingListener {

	void pingReceived(WinstationDriver wd);
}
