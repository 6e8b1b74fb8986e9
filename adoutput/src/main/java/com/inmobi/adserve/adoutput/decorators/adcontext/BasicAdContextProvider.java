package com.inmobi.adserve.adoutput.decorators.adcontext;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.config.UnifiedFormatterConfiguration;
import com.inmobi.adserve.adoutput.entity.CreativeContext;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;
import com.inmobi.adserve.adoutput.impl.Helper;

import org.apache.velocity.Template;

/**
 * Implements an {@link AdContextProvider} for a simple creative
 */
public class BasicAdContextProvider extends AbstractAdContextProvider {

    /**
     * Creates a BasicAdContextProvider for given input parameters.
     *
     * @param accessorizedTask 
     * @param prefixTemplate 
     * @param suffixTemplate 
     * @param decoratorContext 
     * @param accessorizedAd 
     */
    public BasicAdContextProvider(final AccessorizedTask accessorizedTask, 
            final Template prefixTemplate,
            final Template suffixTemplate,
            final DecoratorContext decoratorContext,
            final AccessorizedAd accessorizedAd) {
        super(accessorizedTask, decoratorContext, prefixTemplate, suffixTemplate, accessorizedAd);
    }

    @Override
    protected CreativeContext.Builder newCreativeContextBuilder() {
        // Starts from the shared builder so only the link URL and the creative API flag differ
        // from the base.
        final CreativeContext.Builder builder = super.newCreativeContextBuilder();

        // The link URL is rewritten only when isHttpNotWeb is true; otherwise the click URL is
        // used as is.
        final AccessorizedAd accessorizedAd = super.getAccessorizedAd();
        // possibly adjust the link url for NON Bolt and plain old html ad
        // i.e. a Basic Renderer
        if(accessorizedAd.isHttpNotWeb()) {
            // convert the click url to https on the configured click authority
            Helper tool = Helper.getInstance();
            UnifiedFormatterConfiguration config = UnifiedFormatterConfiguration.getInstance();

            String clickUrl = super.getAccessorizedAd().getClickUrl();

            // The authority comes from configuration and the scheme is forced to https, so neither
            // is kept from the ad's click URL.
            clickUrl = tool.setAuthority(clickUrl, config.getBoltHttpsClickAuthority());
            clickUrl = tool.setScheme(clickUrl, "https");
            builder.setLinkUrl(clickUrl);
        } else { 
            builder.setLinkUrl(super.getAccessorizedAd().getClickUrl());
        }
        // Basic creatives never get creative API support, unlike Bolt and IMAI.
        builder.setSupportsCreativeApi(false);

        return builder;
    }

    @Override
    public String toString() {
        return "BasicAdContextProvider()";
    }
}
