package com.inmobi.adserve.adoutput.api;

import com.inmobi.adserve.adoutput.entity.EnvelopeMultiContext;
import com.inmobi.adserve.adoutput.response.AdResponse;

/**
 * Fill template with creative and ad context.
 */
public interface Envelope {
    /**
     * Produces the final response from the envelope context; build failures surface as
     * EnvelopeException.
     */
    public AdResponse build(final EnvelopeMultiContext envelopeMultiContext) throws EnvelopeException;
}
