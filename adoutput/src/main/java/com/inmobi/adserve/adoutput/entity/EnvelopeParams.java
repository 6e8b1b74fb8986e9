/*
 * Pairs one formatted ad string with the context describing it.
 */
package com.inmobi.adserve.adoutput.entity;

public interface EnvelopeParams {

    String getFormattedAd();

    EnvelopeContext getEnvelopeContext();

}
