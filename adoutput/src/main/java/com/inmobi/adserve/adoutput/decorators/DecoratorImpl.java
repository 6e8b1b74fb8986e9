/*
 * Decorator that pairs an ad context provider with an envelope context provider and merges their
 * outputs into one CompositeContext.
 */
package com.inmobi.adserve.adoutput.decorators;

import com.inmobi.adserve.adoutput.api.Decorator;
import com.inmobi.adserve.adoutput.decorators.adcontext.AdContextProvider;
import com.inmobi.adserve.adoutput.decorators.envelope.EnvelopeContextProvider;
import com.inmobi.adserve.adoutput.entity.CompositeContext;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Basic implementation of the decorator.
 * 
 * 
 * 
 */
@EqualsAndHashCode
@ToString
@Accessors(chain = false)
public class DecoratorImpl implements Decorator {
	private final AdContextProvider adContextProvider;

	private final EnvelopeContextProvider envelopeContextProvider;

	/**
	 * Final, so subclasses cannot change how the pair is combined; each call queries both
	 * providers again and returns a fresh CompositeContext, ad context first, since Java evaluates
	 * arguments left to right.
	 */
	@Override
	public final CompositeContext getCompositeContext() {
		return new CompositeContext(adContextProvider.getAdContext(), envelopeContextProvider.getEnvelopeContext());
	}

	/**
	 * Providers are stored as given; Lombok's equals and hashCode compare these two fields.
	 */
	@ConstructorProperties({ "adContextProvider", "envelopeContextProvider" })
	public DecoratorImpl(final AdContextProvider adContextProvider, final EnvelopeContextProvider envelopeContextProvider) {

		this.adContextProvider = adContextProvider;
		this.envelopeContextProvider = envelopeContextProvider;
	}

	public AdContextProvider getAdContextProvider() {
		return this.adContextProvider;
	}

	public EnvelopeContextProvider getEnvelopeContextProvider() {
		return this.envelopeContextProvider;
	}
}
