package com.inmobi.adserve.adoutput.decorators;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.decorators.adcontext.AdContextProvider;
import com.inmobi.adserve.adoutput.decorators.adcontext.BasicAdContextProvider;
import com.inmobi.adserve.adoutput.decorators.envelope.BasicEnvelopeContextProvider;
import com.inmobi.adserve.adoutput.decorators.envelope.EnvelopeContextProvider;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;

import lombok.Data;

import org.apache.velocity.Template;

/**
 * Decorator spec for the json requested format; the ad gets the basic context.
 */
@Data
public class JSONDecoratorSpec implements DecoratorSpec {
    private final Template prefixTemplate;
    private final Template suffixTemplate;

    @Override
    public boolean accept(AccessorizedTask accessorizedTask, AccessorizedAd accessorizedAd) {
        return "json".equalsIgnoreCase(accessorizedTask.getRequestedFormat());
    }

    @Override
    public AdContextProvider newAdContextProvider(AccessorizedTask accessorizedTask, DecoratorContext decoratorContext, AccessorizedAd accessorizedAd) {
        return new BasicAdContextProvider(accessorizedTask, prefixTemplate, suffixTemplate, decoratorContext, accessorizedAd);
    }

    @Override
    public EnvelopeContextProvider newEnvelopeContextProvider(AccessorizedTask accessorizedTask, AccessorizedAd accessorizedAd) {
        return new BasicEnvelopeContextProvider(accessorizedTask, accessorizedAd);
    }
}
