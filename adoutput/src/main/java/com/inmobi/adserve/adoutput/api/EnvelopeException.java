package com.inmobi.adserve.adoutput.api;

/**
 * Checked exception raised while building an envelope.
 * 
 * 
 */
public class EnvelopeException extends Exception {
	
	/**
	 * Use this form when there is no underlying cause, only a message.
	 */
	public EnvelopeException(final String message) {
		super(message);
	}

	public EnvelopeException(final Throwable cause) {
		super(cause);
	}
}
