/*
 * Gives localized proxy authentication prompts from a message bundle. The credential and dialog
 * methods return null or false and do nothing.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.Localization;
import com.pelvaro.client.gui.ICACanvas;

import java.util.ResourceBundle;

public class Authenticator {
	private static ResourceBundle messages;	
	private ICACanvas display;
	   
    public Authenticator(ICACanvas client)
	{
		this.display = client;
		
		// The bundle is static, so it is fetched on the first construction and shared by all
		// instances.
		if (messages == null) {
			messages = Localization.Messages;			
		}
	}
    public Authenticator()
	{ 					
		if (messages == null) {
			messages = Localization.Messages;			
		}
	}
	
	/**
	 * Returns null for every realm and domain, so no credentials are offered.
	 */
	public Credentials getUserCredentials(String realm, String domain) {
		   return null;
	}
	
	public void showErrorMessage(){
	}
		
	public boolean showQuestionDialog(){
	   return false;	  
	}
	
    public String getHTTPSProxyAuthMessage() {
    	return messages.getString("PRXY_HTTPS_AUTH_MESSAGE");	
    }
    public String getSOCKSProxyAuthMessage() {
    	return messages.getString("PRXY_SOCKS_AUTH_MESSAGE");	
    }
    
}
