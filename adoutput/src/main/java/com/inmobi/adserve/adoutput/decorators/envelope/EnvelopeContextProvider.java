package com.inmobi.adserve.adoutput.decorators.envelope;

import com.inmobi.adserve.adoutput.entity.EnvelopeContext;

/**
 * Provides the information needed to populate the response envelope.
 */
public interface EnvelopeContextProvider {

  /**
   * Implementations build the context from the ad and task they were constructed with.
   */
  EnvelopeContext getEnvelopeContext();
}
