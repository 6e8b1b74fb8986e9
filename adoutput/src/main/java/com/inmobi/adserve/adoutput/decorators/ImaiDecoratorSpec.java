/*
 * Selects the imai decoration for a request and creates its context providers. accept matches when
 * the requested format is imai, or when it is native and Helper judges the SDK version to be at
 * least 370. The two factory methods then build the imai ad and envelope context providers, and
 * the ad provider receives the prefix and suffix Velocity templates this spec holds. Lombok @Data
 * generates the constructor that fills both final template fields.
 */
package com.inmobi.adserve.adoutput.decorators;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.decorators.adcontext.AdContextProvider;
import com.inmobi.adserve.adoutput.decorators.adcontext.ImaiAdContextProvider;
import com.inmobi.adserve.adoutput.decorators.envelope.EnvelopeContextProvider;
import com.inmobi.adserve.adoutput.decorators.envelope.ImaiEnvelopeContextProvider;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;
import com.inmobi.adserve.adoutput.impl.Helper;

import lombok.Data;

import org.apache.velocity.Template;

@Data
public class ImaiDecoratorSpec implements DecoratorSpec {
    private final Template prefixTemplate;
    private final Template suffixTemplate;

    @Override
    public boolean accept(AccessorizedTask accessorizedTask, AccessorizedAd accessorizedAd) {
        boolean isImai =
                "imai".equalsIgnoreCase(accessorizedTask.getRequestedFormat());

        // Native requests also need the SDK check; both format comparisons ignore case, and a null
        // format matches neither.
        boolean isNativeImai = "native".equalsIgnoreCase(accessorizedTask.getRequestedFormat())
                && Helper.getInstance().sdkGreaterOrEquals(accessorizedTask.getSdkVersion(), "370");
        return isImai || isNativeImai;
    }

    @Override
    public AdContextProvider newAdContextProvider(AccessorizedTask accessorizedTask, DecoratorContext decoratorContext, AccessorizedAd accessorizedAd) {
        return new ImaiAdContextProvider(accessorizedTask, prefixTemplate, suffixTemplate, decoratorContext, accessorizedAd);
    }

    @Override
    public EnvelopeContextProvider newEnvelopeContextProvider(AccessorizedTask accessorizedTask, AccessorizedAd accessorizedAd) {
        return new ImaiEnvelopeContextProvider(accessorizedTask, accessorizedAd);
    }
}
