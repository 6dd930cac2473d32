package com.pelvaro.client.module.td;

import com.pelvaro.client.icaprofile.ReadWriteICAProfile;

/**
 * Implemented by classes that automatically reconnect 
 * transport drivers when they die.
 */
public interface AutoReconnector
{
  public byte[] getCookie();
  /**
   * run() reads this when starting, to allow reconnects from the beginning.
   */
  public boolean getReconnecting();
  public void setCookie(byte[] newCookie);
  public ReadWriteICAProfile getProfile();
  public void requestReconnect();
}
