/*
 * Contract for building an ordered input filter chain and switching event dispatch onto it or off
 * it.
 */
package com.pelvaro.client.io.hid;

public interface HIDDispatcher {
	
	public void addInputDriverFilter(InputDriverFilter filter);
	
	public InputDriverFilter getFilterChainHead();
	
	public HotkeyActionHandler getHotkeyActionHandler();
	
	public void startDispatching();
	
	public void stopDispatching();
	
	 public void unlinkChain();
}
