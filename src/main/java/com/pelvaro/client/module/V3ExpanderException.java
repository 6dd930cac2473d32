package com.pelvaro.client.module;

/** 
 * <PRE>
 * The V3 Expander exception is encountered if the coder 
 * is not in the correct state of certain header errors in packets.
 * This is an unrecoverable exception.
 * </PRE>
 */
class V3ExpanderException extends IllegalStateException {
	private final static String preMessage = "***Unrecoverable error in expansion.***\n";
	
	/**
	 * Constructor prefixes the message and passes it to the super class.
	 */
	public V3ExpanderException(String message) {
		super (preMessage+message);
	}
}
