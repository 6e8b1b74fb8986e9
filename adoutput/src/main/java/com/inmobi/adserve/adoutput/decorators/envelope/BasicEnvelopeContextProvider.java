/*
 * Builds the response envelope context for one served ad from the wrapped task and ad.
 * getEnvelopeContext derives the landing URL, which may be rewritten to https, and gets the ad
 * type from determineAdType. It then copies placement, slot size, impression id, meta, click
 * trackers and flags into an EnvelopeContext builder. A bid response is attached only for the RTBS
 * format.
 */
package com.inmobi.adserve.adoutput.decorators.envelope;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.config.UnifiedFormatterConfiguration;
import com.inmobi.adserve.adoutput.entity.EnvelopeContext;
import com.inmobi.adserve.adoutput.impl.Helper;
import com.inmobi.adserve.adoutput.log.ThreadLocalLogger;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.servingunit.ServingUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

/**
 * Can extract envelope context information from {@link AccessorizedAd} and {@link AccessorizedTask}.
 */
@Data
@AllArgsConstructor
public class BasicEnvelopeContextProvider implements EnvelopeContextProvider {

  @NonNull private final AccessorizedTask accessorizedTask;
  @NonNull private final AccessorizedAd accessorizedAd;

  /**
   * Defaults to "rm": TEXT gives "text" and BANNER gives "banner". creativeContentType must be
   * non-null, because a switch on null throws NullPointerException.
   */
  protected String determineAdType(final CreativeContentType creativeContentType, final CreativeType creativeType) {

    String adType = "rm";

    switch (creativeContentType) {
      case TEXT:
        adType = "text";
        ThreadLocalLogger.debug("creative content is TEXT, adtype is text");
        return adType;
      case BANNER:
        adType = "banner";
        ThreadLocalLogger.debug("creative content is BANNER, adtype is banner");
        return adType;
      // SPROUT gives "banner" only with a TWO_PIECE creative type; any other type falls through to
      // default and returns "rm".
      case SPROUT: {
        if (creativeType.equals(CreativeType.TWO_PIECE)) {
          adType = "banner";
          return adType;
        }
      }
      default:
        break;
    }
    ThreadLocalLogger.debug("creative content is ", creativeContentType, ", adtype is rm");
    return adType;
  }

  /**
   * This method populates {@link EnvelopeContext.EnvelopeContextBuilder} attributes using the DTO objects available
   * to the protocol by which a creative is served
   */
  @Override
  public EnvelopeContext getEnvelopeContext() {
    final ServingUnit servingUnit = accessorizedAd.getSelectedServingUnit();

    // The click URL is used when the SDK version is "0" or the ad is not rich media; rich media on
    // any other SDK version gets null.
    String landingUrl;
    if ("0".equalsIgnoreCase(accessorizedTask.getSdkVersion()) ||
        !accessorizedAd.isRichMedia()) {
      landingUrl = accessorizedAd.getClickUrl();
    } else {
      landingUrl = null;
    }

    // For SDK requests with a plain http landing URL, point it at the https click authority.
    if (null != landingUrl && !"0".equalsIgnoreCase(accessorizedTask.getSdkVersion()) &&
        accessorizedAd.isHttpNotWeb()) {
      final Helper tool = Helper.getInstance();
      final UnifiedFormatterConfiguration config = UnifiedFormatterConfiguration.getInstance();
      // Only non-rich-media ads reach here, since a non-null URL with a non-"0" SDK version can
      // only come from the non-rich-media branch. The authority is replaced before the scheme is
      // forced to https.
      landingUrl = tool.setAuthority(landingUrl, config.getBoltHttpsClickAuthority());
      landingUrl = tool.setScheme(landingUrl, "https");
    }

    final EnvelopeContext.EnvelopeContextBuilder builder = EnvelopeContext.builder();

    // Rich-media ads leave the action name unset.
    if (!accessorizedAd.isRichMedia()) {
      builder.setActionName(accessorizedAd.getCta());
    }

    builder.setAdType(determineAdType(accessorizedAd.getCreativeEntity().getCreativeContentType(), accessorizedAd.getCreativeEntity().getCreativeType()))
        .setPlacement(accessorizedAd.getPlacement()).setHeight(servingUnit.getSlotHeight())
        .setWidth(servingUnit.getSlotWidth()).setLandingUrl(landingUrl).setImpressionId(accessorizedAd.getImpressionId())
        .setAdRequestType(accessorizedTask.getAdRequestType()).setAdMeta(accessorizedAd.getCreativeEntity().getAdMeta())
        .setClickTrackerUrls(accessorizedAd.getClickTrackingUrlList())
        .setAdTag(accessorizedAd.isAdTag()).setSproutBundle(accessorizedAd.isSproutBundle());

    // The match ignores case, so "rtbs" also attaches a bid response.
    if ("RTBS".equalsIgnoreCase(accessorizedTask.getRequestedFormat())) {
      builder.setRtbBidResponse(RTBBidResponseUtil.make(accessorizedTask, accessorizedAd));
    }

    return builder.build();
  }
}
