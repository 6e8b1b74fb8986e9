/*
 * Builds a minimal envelope context that carries only the ad's impression id and ad-tag flag.
 */
package com.inmobi.adserve.adoutput.decorators.envelope;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.entity.EnvelopeContext;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor
public class ImaiEnvelopeContextProvider implements EnvelopeContextProvider {

  @NonNull
  private final AccessorizedTask accessorizedTask;
  @NonNull
  private final AccessorizedAd accessorizedAd;

  @Override
  public EnvelopeContext getEnvelopeContext() {
    // All other envelope fields are left unset on the builder.
    return EnvelopeContext.builder().setImpressionId(accessorizedAd.getImpressionId()).setAdTag(accessorizedAd.isAdTag()).build();
  }
}
