package com.inmobi.adserve.adoutput.api;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;

/**
 * Selector of {@link Decorator}, given ad naitiveness type and context {@link AccessorizedTask} 
 * 
 * 
 */
public interface DecoratorSelector {
	/**
	 * Returns the decorator for this particular task and ad pair.
	 */
	Decorator getDecorators(final AccessorizedTask accessorizedTask, final AccessorizedAd accessorizedAd);
}
