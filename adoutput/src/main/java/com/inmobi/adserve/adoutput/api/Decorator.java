package com.inmobi.adserve.adoutput.api;

import com.inmobi.adserve.adoutput.entity.CompositeContext;

/**
 * Gives context for ad format
 */
public interface Decorator {
	/**
	 * Returns the combined ad and envelope context used to format one ad.
	 */
	CompositeContext getCompositeContext();
}
