package com.pelvaro.client.util;

/**
 * A thread that calls target.tick(this) every interval milliseconds until endTimer is called.
 * A notifyAll on the timer ends the current wait early and so gives an early tick.
 */
public class Timer
extends Thread
{
	protected TimerUser target;
	protected int interval;
	protected volatile boolean alive = true;

	public Timer(TimerUser target, int interval)
	{
		super();
		init(target, interval);
	}

	public Timer(TimerUser target, int interval, String threadName)
	{
		super(threadName);
		init(target, interval);
	}

	public Timer(TimerUser target, int interval, ThreadGroup threadGroup, String threadName)
	{
		super(threadGroup, threadName);
		init(target, interval);
	}

	private void init(TimerUser target, int interval)
	{
		this.target = target;
		this.interval = interval;
		setDaemon(true);
	}

	public void run()
	{
		while (alive)
		{
			try
			{
				synchronized (this)
				{
					wait(interval);
				}
			}
			catch (InterruptedException e)
			{
				// Ignore it.
			}
			// endTimer may have been called while waiting.
			if (alive)
			{
				target.tick(this);
			}
		}
	}

	public synchronized void endTimer()
	{
		alive = false;
		notifyAll();
	}
}
