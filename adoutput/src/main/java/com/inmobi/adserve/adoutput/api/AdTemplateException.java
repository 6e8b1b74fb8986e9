package com.inmobi.adserve.adoutput.api;

/**
 * Errors related to applying {@link AdContext} to {@link AdTemplate}
 * 
 * 
 */
public class AdTemplateException extends Exception {
	
	/**
	 * Fixed value so serialized instances stay compatible across recompiles of this class.
	 */
	public static final long serialVersionUID = 412L;

	public AdTemplateException(final Throwable cause){
		super(cause);
	}

}
