package com.inmobi.adserve.adoutput.decorators.adcontext;

import com.inmobi.adserve.adoutput.entity.AdContext;

/**
 * Provides an AdContext for an advertisement based on the request task.
 */
public interface AdContextProvider {

    /**
     * return the {@link AdContext} object that holds the contextual information for the Ads Decoration.
     *
     */
    AdContext getAdContext();
}
