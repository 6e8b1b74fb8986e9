package com.inmobi.adserve.adoutput.decorators;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.decorators.adcontext.AdContextProvider;
import com.inmobi.adserve.adoutput.decorators.envelope.EnvelopeContextProvider;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;

/**
 * Spec of the decorator which knows the processor, if input parameters match.
 * 
 * 
 * 
 */
public interface DecoratorSpec {
	/**
	 * 
	 * @param accessorizedTask
	 * @param accessorizedAd
	 * @return true if {@link Decorator} can be constructed using the given inputs, else false.
	 */
	boolean accept(AccessorizedTask accessorizedTask, AccessorizedAd accessorizedAd);

	/**
	 * Builds a new {@link AdContextProvider} based on the inputs.
	 * 
	 * @param accessorizedTask - inbound ad request context
	 * @param decoratorContext - context for the decorator
	 * @param accessorizedAd 
	 * @return new adcontext provider
	 */
	AdContextProvider newAdContextProvider(AccessorizedTask accessorizedTask, DecoratorContext decoratorContext,
			AccessorizedAd accessorizedAd);


	/**
	 * Builds a new {@link EnvelopeContextProvider}
	 * @param accessorizedTask - inbound ad request context.
	 * @param accessorizedAd - ad context
	 * @return new {@link EnvelopeContextProvider}
	 */
	EnvelopeContextProvider newEnvelopeContextProvider(AccessorizedTask accessorizedTask, AccessorizedAd accessorizedAd);
}
