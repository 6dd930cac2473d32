/*
 * Base class for protocol drivers in a chain. It keeps an enable flag that reset restores to its
 * construction-time value and reports the protocol class from its parameters. It passes
 * end-of-writing to the stored write stream, and end-of-consuming and warnings to the stored
 * consumer. setWriteStream and setDataConsumer must be called before the matching forwarding
 * methods, which dereference those fields.
 */
package com.pelvaro.client.module.pd;

import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.client.module.LoadableICAModule;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.WriteStreamUser;
import com.pelvaro.client.util.OffsetableOutputStream;

abstract public class ProtocolDriver extends LoadableICAModule implements DataConsumer, DataProvider, WriteStream, WriteStreamUser
	{

	/**
	 * The downstream receiver that the forwarding methods call; it stays null until
	 * setDataConsumer is called.
	 */
	protected DataConsumer gConsumer = null;

	private boolean gEnabled;

	private boolean gDefaultEnabled;

	public static final int  
			PD_ENCRYPT             = 11, // The encryption PD.
			PD_FRAME               = 9;  // The framing PD.

	private final ProtocolDriverParameters pdParams;

	protected WriteStream gWriteStream;

	protected ProtocolDriver
		(
			boolean defaultEnabled,
			ProtocolDriverParameters params
		)
		{
		super(params);
		// The constructor value serves both as the current state and as the value that reset
		// restores.
		gEnabled = defaultEnabled;
		gDefaultEnabled = defaultEnabled;
		pdParams = params;
		}

	public void setEnabled(boolean x)
		{
		gEnabled = x;
		}

	protected final boolean getEnabled()
		{
		return gEnabled;
		}

	public void reset()
		{
		setEnabled(gDefaultEnabled);
		}

	public int getProtocolClass()
		{
		return pdParams.protocolClass;
		}

	public void addInitResponseData(OffsetableOutputStream oos)
		{
		}

	/** This method should be overridden by those PDs that need to obtain information from the ICAProfile. **/
	public void initialize(ReadableICAProfile profile)
		throws ModuleException
		{
		}

	public void setWriteStream(WriteStream writeStream)
		{
		gWriteStream = writeStream;
		}

	public void endWriting(Throwable cause)
		{
		gWriteStream.endWriting(cause);
		}

	public void setDataConsumer(DataConsumer consumer)
		{
		gConsumer = consumer;
		}

	public void endConsuming(int disconnectReason, Throwable cause)
		{
		gConsumer.endConsuming(disconnectReason, cause);
		}
		
	public void warn(Throwable cause){
		gConsumer.warn(cause);
	}
	}
