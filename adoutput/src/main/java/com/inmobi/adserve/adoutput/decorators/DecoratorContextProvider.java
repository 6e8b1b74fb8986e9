package com.inmobi.adserve.adoutput.decorators;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;

import javax.annotation.Nullable;

/**
 * Used to make {@link DecoratorContext}.
 * 
 * 
 * 
 */
public interface DecoratorContextProvider {
	/**
	 * Gives new decorator context based on the incoming request.
	 * 
	 * @param accessorizedTask - inbound ad request context.
	 * @param accessorizedAd - This is a suggested ad for the ad slot.
	 * @return new Decoratorcontext if the context/ad combination matches, else null.
	 */
	@Nullable
	DecoratorContext getDecoratorContext(final AccessorizedTask accessorizedTask, final AccessorizedAd accessorizedAd);
}
