package com.inmobi.adserve.adoutput.api;

import com.inmobi.adserve.adoutput.entity.EnvelopeCriteria;

/** 
 * Selects the envelope based on the criteria. 
 *
 */
public interface EnvelopeSelector {
    /**
     * Returns the envelope that matches the given criteria.
     */
    Envelope selectEnvelope(EnvelopeCriteria envelopeCriteria);
}
