/*
 * Context provider for creatives rendered by Bolt. It keeps every field the base class fills, then
 * adds click, touch start and touch end handler names and marks the creative as supporting the
 * creative API. The handler names are fixed strings, identical on every build.
 */
package com.inmobi.adserve.adoutput.decorators.adcontext;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.entity.CreativeContext;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;

import org.apache.velocity.Template;

/**
 * Implements an {@link AdContextProvider} for the Creative that require Bolt
 * rendering.
 *
 */
public class BoltAdContextProvider extends AbstractAdContextProvider {

    /**
     * Creates an AdContextProvider for given input parameters.
     *
     * @param accessorizedTask 
     * @param prefixTemplate 
     * @param suffixTemplate 
     * @param decoratorContext 
     * @param accessorizedAd 
     */
    public BoltAdContextProvider(final AccessorizedTask accessorizedTask, 
                                 final Template prefixTemplate, 
                                 final Template suffixTemplate, 
                                 final DecoratorContext decoratorContext, 
                                 final AccessorizedAd accessorizedAd) {
        super(accessorizedTask, decoratorContext, prefixTemplate, suffixTemplate, accessorizedAd);
    }

    @Override
    protected CreativeContext.Builder newCreativeContextBuilder() {
        // The base builder is filled first; only the three action names and the API flag are added
        // on top of it.
        final CreativeContext.Builder builder = super.newCreativeContextBuilder();
        builder.setOnClickAction("handleClick()");
        builder.setOnTouchStartAction("handleTouchStart()");
        builder.setOnTouchEndAction("handleTouchEnd()");
        // This flag is set to false by the basic provider, so it marks Bolt creatives apart from
        // plain ones.
        builder.setSupportsCreativeApi(true);
        return builder;
    }

    @Override
    public String toString() {
        return "BoltAdContextProvider()";
    }

}
