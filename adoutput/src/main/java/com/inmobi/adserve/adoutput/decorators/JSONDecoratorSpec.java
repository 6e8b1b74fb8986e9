/*
 * Picks the basic decorator's prefix and suffix templates when the task's requested format is
 * json, in any letter case. The ad plays no part in the choice.
 */
package com.inmobi.adserve.adoutput.decorators;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.velocity.Template;

/**
 * Spec for the json requested format: the basic decorator's contexts, with the json templates.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class JSONDecoratorSpec extends BasicDecoratorSpec {

	public JSONDecoratorSpec(final Template prefixTemplate, final Template suffixTemplate) {
		super(prefixTemplate, suffixTemplate);
	}

	@Override
	public boolean accept(final AccessorizedTask accessorizedTask, final AccessorizedAd accessorizedAd) {
		// A null requested format gives false, because equalsIgnoreCase on the literal returns
		// false for a null argument.
		return "json".equalsIgnoreCase(accessorizedTask.getRequestedFormat());
	}
}
