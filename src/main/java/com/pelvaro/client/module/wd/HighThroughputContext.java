package com.pelvaro.client.module.wd;

/**
 * High throughput context
 */
public class HighThroughputContext
{
    /**
     * Whether the input speed should be sent
     */
    private boolean sendInputSpeed = false;
    
    /**
     * Whether a round trip token should be sent
     */
    private boolean sendRoundTripToken = true;

    /**
     * Whether the round trip time should be sent
     */
    private boolean sendRoundTripTime = false;
    
    /**
     * When true, a time stamp is sent with the next packet
     */
    private boolean sendTimeNextPacket = false;
    
    /**
     * Initial speed and round trip estimates
     */
    public volatile long outputSpeedInBytesPerSec = 100000;
    /**
     * Starting estimates until measurements replace them; volatile so a write from one thread is
     * seen by readers on others.
     */
    public volatile long inputSpeedInBytesPerSec = 100000;
    public volatile long roundTripTime = 100;

	public boolean sendInputSpeed()
	{
	    return sendInputSpeed;
	}
	
	/**
	 * Call this to determine whether a time stamp should be sent with the next packet
	 */
	public boolean sendTimeNextPacket()
	{
	    return sendTimeNextPacket;
	}
	
	public boolean sendRoundTripTime()
	{
	    return sendRoundTripTime;
	}
	
	/**
	 * The round trip token is the only send flag that is on by default.
	 */
	public boolean sendRoundTripToken()
	{
	    return sendRoundTripToken;
	}
	
	public void setSendInputSpeed(boolean send)
	{
		this.sendInputSpeed = send;
	}
	
	/**
	 * Call this to tell the context to send time in the next packet to be queued for sending
	 */
	public void setSendTimeNextPacket(boolean send){
		// Only sets the flag; it stays set until it is cleared with false.
		this.sendTimeNextPacket = send;
	}
	
	public void setSendRoundTripTime(boolean send){
		this.sendRoundTripTime = send;
	}
	
	public void setSendRoundTripToken(boolean send){
		this.sendRoundTripToken = send;
	}
}
