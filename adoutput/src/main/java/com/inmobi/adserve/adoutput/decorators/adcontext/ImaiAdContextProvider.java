/*
 * Context provider for IMAI creatives. It keeps every field the base class fills, then adds fixed
 * touch start and touch end action names and marks the creative as supporting the creative API.
 */
package com.inmobi.adserve.adoutput.decorators.adcontext;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.entity.CreativeContext;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;

import org.apache.velocity.Template;

/**
 * AdContextProvider for IMAI creatives, with touch actions and creative API support
 */
public class ImaiAdContextProvider extends AbstractAdContextProvider {

    /**
     * Creates an AdContextProvider for given input parameters.
     *
     * @param accessorizedTask 
     * @param prefixTemplate 
     * @param suffixTemplate 
     * @param decoratorContext 
     * @param accessorizedAd 
     */
    public ImaiAdContextProvider(final AccessorizedTask accessorizedTask, 
                                 final Template prefixTemplate, 
                                 final Template suffixTemplate, 
                                 final DecoratorContext decoratorContext, 
                                 final AccessorizedAd accessorizedAd) {

        super(accessorizedTask, decoratorContext, prefixTemplate, suffixTemplate, accessorizedAd);
    }

    @Override
    protected CreativeContext.Builder newCreativeContextBuilder() {
        // Unlike the Bolt provider, no click action is set, so that field keeps whatever value the
        // builder starts with; only touch handling is added.
        final CreativeContext.Builder builder = super.newCreativeContextBuilder();
        builder.setOnTouchStartAction("handleTouchStart()");
        builder.setOnTouchEndAction("handleTouchEnd()");
        // Enabled here as in the Bolt provider, while the basic provider turns it off.
        builder.setSupportsCreativeApi(true);
        return builder;
    }

    @Override
    public String toString() {
        return "ImaiAdContextProvider()";
    }
}
