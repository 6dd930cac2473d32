package com.pelvaro.client.module;

/**
 * An RunnableICAModule is an ICAModule that runs in its own thread.
 * The difference between this class and ICAModule is that ICAModule does not
 * have its own thread.  Otherwise, the two classes are the same.
 */
public abstract class RunnableICAModule 
	extends LoadableICAModule 
	implements Runnable {
		
	private final Thread thisThread;
	
	protected RunnableICAModule(
		ModuleParameters parameters, 
		final String threadName
		){
		super(parameters);
		thisThread = new Thread(this, threadName);
	}

	public void start(){
		thisThread.start();	
	}
	
	public void interrupt(){
		thisThread.interrupt();	
	}
	
	public void join(final long timeout)
	throws InterruptedException{
		thisThread.join(timeout);
	}	
	
	public final boolean isAlive(){
		return thisThread.isAlive();
	}	
}
