package com.inmobi.adserve.adoutput.api;

import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.response.AdResponse;

/**
 * Picks correct template based on the context and does string substitution with the correct data.
 */
public interface AdFormatter {
    
    /**
     * Builds the ad response for the given task; may fail while building the envelope or applying
     * a template.
     */
    public AdResponse format(AccessorizedTask accessorizedTask)
            throws EnvelopeException, AdTemplateException;
}
