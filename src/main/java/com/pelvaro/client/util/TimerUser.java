package com.pelvaro.client.util;

// Called by a Timer each time it ticks.
public interface TimerUser
{
	public void tick(Timer timer);
}
