package com.pelvaro.client.util;

public class BeatTimer 
extends Timer
{
	private int missedTicks;

	public BeatTimer( TimerUser tu, int interval, ThreadGroup threadGroup, String threadName )
	{
		super( tu, interval, threadGroup, threadName );
	}
	
	public BeatTimer(TimerUser tu, int interval)
	{
		super(tu, interval);
	}

	public BeatTimer(TimerUser tu, int intrvl, String threadName)
	{
		super(tu, intrvl, threadName);
	}

	public synchronized int getAndClearMissedTicks()
	{
		int ticks = missedTicks;
		missedTicks = 0;
		return ticks;
	}
	
	public synchronized void updateInterval(int interval)
	{
		this.interval = interval;
	}

	public void run()
	{
		long delay = interval;
        while(alive)
        {
			try
			{
				// Wait for the next tick.
				synchronized (this)
				{
					wait(delay);
				}
			}
			catch(InterruptedException e)
			{
				// Ignore it.
			}
            // if we were interrupted at the right times,
            // then "alive" might have changed before we get here.
			if(alive)
            {
				long timeTaken = System.currentTimeMillis();
				// We have ticked.
				target.tick(this);
				timeTaken = (System.currentTimeMillis()) - timeTaken;
				synchronized(this)
				{
					missedTicks += (int)(timeTaken / interval);
					delay = interval - (timeTaken % interval);
				}
            }
        }
	}
}
