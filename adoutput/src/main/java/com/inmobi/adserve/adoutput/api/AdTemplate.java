package com.inmobi.adserve.adoutput.api;

import com.inmobi.adserve.adoutput.entity.AdContext;

/**
 * A template used to format the {@link AdContext}.
 */
public interface AdTemplate {
	/**
	 * Renders the ad context into text; rendering failures surface as AdTemplateException.
	 */
	String format(AdContext adContext) throws AdTemplateException;
}
