/*
 * Builds a reduced envelope context for one served ad. The ad type is fixed to "rm" and the action
 * name is always copied. The landing URL is the click URL only when the SDK version is "0" and is
 * otherwise null.
 */
package com.inmobi.adserve.adoutput.decorators.envelope;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.entity.EnvelopeContext;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

/**
 * Can extract envelope context information from {@link AccessorizedAd} and {@link AccessorizedTask}.
 */
@Data
@AllArgsConstructor
public class BoltEnvelopeContextProvider implements EnvelopeContextProvider {

  @NonNull
  private final AccessorizedTask accessorizedTask;
  @NonNull
  private final AccessorizedAd accessorizedAd;


  @Override
  public EnvelopeContext getEnvelopeContext() {
    final EnvelopeContext.EnvelopeContextBuilder builder = EnvelopeContext.builder();
    // A bid response is added only for the RTBS requested format, compared without regard to case.
    if ("RTBS".equalsIgnoreCase(accessorizedTask.getRequestedFormat())) {
      builder.setRtbBidResponse(RTBBidResponseUtil.make(accessorizedTask, accessorizedAd));
    }
    String landingUrl = null;
    if ("0".equalsIgnoreCase(accessorizedTask.getSdkVersion())) {
      landingUrl = accessorizedAd.getClickUrl();
    }

    builder.setPlacement(accessorizedAd.getPlacement()).setActionName(accessorizedAd.getCta())
        .setAdType("rm")
        .setWidth(accessorizedAd.getSelectedServingUnit().getSlotWidth())
        .setHeight(accessorizedAd.getSelectedServingUnit().getSlotHeight())
        .setImpressionId(accessorizedAd.getImpressionId()).setAdTag(accessorizedAd.isAdTag())
        .setAdRequestType(accessorizedTask.getAdRequestType())
        .setAdMeta(accessorizedAd.getCreativeEntity().getAdMeta())
        .setClickTrackerUrls(accessorizedAd.getClickTrackingUrlList());
    // This is set after the chain, so any SDK version other than "0" carries a null landing URL
    // with no https rewriting.
    builder.setLandingUrl(landingUrl);
    return builder.build();
  }
}
