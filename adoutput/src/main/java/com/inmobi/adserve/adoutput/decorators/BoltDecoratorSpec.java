/*
 * Decorator spec that applies only to ads whose isBoltAccepted() is true and builds Bolt providers
 * for them. The prefix and suffix Velocity templates set at construction go to the ad context
 * provider, while the envelope provider receives only the task and ad. Lombok generates equals,
 * hashCode and toString from both template fields.
 */
package com.inmobi.adserve.adoutput.decorators;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.decorators.adcontext.AdContextProvider;
import com.inmobi.adserve.adoutput.decorators.adcontext.BoltAdContextProvider;
import com.inmobi.adserve.adoutput.decorators.envelope.BoltEnvelopeContextProvider;
import com.inmobi.adserve.adoutput.decorators.envelope.EnvelopeContextProvider;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.velocity.Template;

/**
 * Speced decorator, this is used if <code>accs if (isBoltAccepted){....}</code>.
 * 
 * 
 * 
 */
@Accessors(chain = false)
@EqualsAndHashCode
@ToString
public class BoltDecoratorSpec implements DecoratorSpec {

	/**
	 * Private, unlike the protected fields of BasicDecoratorSpec, so other classes read the
	 * templates only through the getters.
	 */
	private final Template prefixTemplate;
	private final Template suffixTemplate;


	@Override
	public boolean accept(final AccessorizedTask accessorizedTask, final AccessorizedAd accessorizedAd) {
		// Only the ad decides; the task is ignored, and a null ad throws NullPointerException.
		return accessorizedAd.isBoltAccepted();
	}

	@Override
	public AdContextProvider newAdContextProvider(final AccessorizedTask accessorizedTask, final DecoratorContext decoratorContext,
			final AccessorizedAd accessorizedAd) {
		// A new provider per call, built from the same two templates for every request.
		return new BoltAdContextProvider(accessorizedTask, prefixTemplate, suffixTemplate, decoratorContext, accessorizedAd);
	}

	@Override
	public EnvelopeContextProvider newEnvelopeContextProvider(final AccessorizedTask accessorizedTask,
			final AccessorizedAd accessorizedAd) {
		return new BoltEnvelopeContextProvider(accessorizedTask, accessorizedAd);
	}


	@ConstructorProperties({ "prefixTemplate", "suffixTemplate" })
	public BoltDecoratorSpec(final Template prefixTemplate, final Template suffixTemplate) {
		this.prefixTemplate = prefixTemplate;
		this.suffixTemplate = suffixTemplate;
	}

	public Template getPrefixTemplate() {
		return this.prefixTemplate;
	}

	public Template getSuffixTemplate() {
		return this.suffixTemplate;
	}
}
