/*
 * Decorator spec that accepts every task and ad and builds Basic providers for them. The prefix
 * and suffix Velocity templates go only to the ad context provider, and the envelope provider gets
 * just the task and ad. Lombok generates equals, hashCode and toString from the two template
 * fields.
 */
package com.inmobi.adserve.adoutput.decorators;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.decorators.adcontext.AdContextProvider;
import com.inmobi.adserve.adoutput.decorators.adcontext.BasicAdContextProvider;
import com.inmobi.adserve.adoutput.decorators.envelope.BasicEnvelopeContextProvider;
import com.inmobi.adserve.adoutput.decorators.envelope.EnvelopeContextProvider;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.velocity.Template;

/**
 * Basic spec for DecoratorSpec. <br>
 * 
 * Template contains no ad context, but can contain any type of ad.
 * 
 * 
 * 
 */
@Accessors(chain = false)
@EqualsAndHashCode
@ToString
public class BasicDecoratorSpec implements DecoratorSpec {

	/**
	 * Protected, so subclasses can read the templates directly; they are set once in the
	 * constructor with no null check.
	 */
	protected final Template prefixTemplate;
	protected final Template suffixTemplate;

	/**
	 * Always true, so this spec matches any input, even a null task or ad, since neither is read.
	 */
	@Override
	public boolean accept(final AccessorizedTask accessorizedTask, final AccessorizedAd accessorizedAd) {
		return true;
	}

	@Override
	public AdContextProvider newAdContextProvider(final AccessorizedTask accessorizedTask, final DecoratorContext decoratorContext,
			final AccessorizedAd accessorizedAd) {
		return new BasicAdContextProvider(accessorizedTask, prefixTemplate, suffixTemplate, decoratorContext, accessorizedAd);
	}

	@Override
	public EnvelopeContextProvider newEnvelopeContextProvider(final AccessorizedTask accessorizedTask,
			final AccessorizedAd accessorizedAd) {
		return new BasicEnvelopeContextProvider(accessorizedTask, accessorizedAd);
	}

	/**
	 * Maps the constructor arguments to the prefixTemplate and suffixTemplate properties, so bean
	 * tools can build this class by property name.
	 */
	@ConstructorProperties({ "prefixTemplate", "suffixTemplate" })
	public BasicDecoratorSpec(final Template prefixTemplate, final Template suffixTemplate) {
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
