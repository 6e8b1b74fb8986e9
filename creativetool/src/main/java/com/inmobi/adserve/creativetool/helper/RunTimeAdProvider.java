/*
 * Assembles a RuntimeAdInfo for one creative and one ad request. provide asks AdProvider for an ad
 * of the creative's type and wraps it. It then stores the creative entity, URLs, market place and
 * bolt flag in the info under keys from AdInfoKeys, and attaches a serving unit sized to the
 * request's slot. The AdGroup comes from AdGroupProvider with only its latency-optimized and async
 * flags taken from the creative; all other fields keep that provider's defaults.
 */
package com.inmobi.adserve.creativetool.helper;

import com.inmobi.adserve.adoutput.adapters.AdInfoKeys;
import com.inmobi.adserve.creativetool.api.AdCreative;
import com.inmobi.adserve.creativetool.api.AdRequest;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.servingunit.ServingUnit;

import org.apache.commons.collections.CollectionUtils;

public class RunTimeAdProvider {

  /**
   * Keys with no source in the creative or request get constants: CTA "appStore", placement "page"
   * and impression id "impressionId".
   */
  public static RuntimeAdInfo provide(final AdCreative adCreative, AdRequest adRequest, AdInfoKeys adInfoKeys) {
    AdProvider adProvider = new AdProvider();
    adProvider.setAdFormat(adCreative.getCreativeEntity().getCreativeType());
    final RuntimeAdInfo runtimeAdInfo = new RuntimeAdInfo(adProvider.createAd());
    runtimeAdInfo.setAdInfo(adInfoKeys.getCreativeEntityKey(), adCreative.getCreativeEntity());
    runtimeAdInfo.setAdInfo(adInfoKeys.getBeaconUrlOutputKey(), adCreative.getBeaconUrl());
    runtimeAdInfo.setAdInfo(adInfoKeys.getClickUrlKey(), adCreative.getClickUrl());
    AdGroupProvider adGroupProvider = new AdGroupProvider();
    adGroupProvider.setLatencyOptimized(adCreative.isLatencyOptimized());
    adGroupProvider.setAsyncMode(adCreative.isAsyncEnabled());
    AdGroup adGroup = adGroupProvider.createAdGroup();
    runtimeAdInfo.setAdInfo(adInfoKeys.getAdGroupKey(), adGroup );
    runtimeAdInfo.setAdInfo(adInfoKeys.getProcessedFinalLandingUrlKey(), adCreative.getFinalLandingUrl());
    runtimeAdInfo.setAdInfo(adInfoKeys.getMarketPlaceKey(), adCreative.getMarketPlace());
    // The processed landing page comes from the creative entity, while the processed final landing
    // URL comes from the AdCreative itself.
    runtimeAdInfo.setAdInfo(adInfoKeys.getProcessedLandingPageKey(), adCreative.getCreativeEntity().getLandingUrl());
    runtimeAdInfo.setAdInfo(adInfoKeys.getAdInfoCTAKey(), "appStore"); 
    runtimeAdInfo.setAdInfo(adInfoKeys.getPlacementKey(), "page");
    runtimeAdInfo.setAdInfo(adInfoKeys.getIsBoltAcceptedKey(), RunTimeAdProvider.isBoltAccepted(adCreative.getCreativeEntity(), adCreative.isBoltAccepted()));
    // Only slot height and width come from the request. The rest are constants: id 15, empty ad
    // type, font size "12", padding 0 and minimal true.
    runtimeAdInfo.setSelectedServingUnit(new ServingUnit(RunTimeAdProvider.getServingUnit(15, adRequest.getSlotHeight(), adRequest.getSlotWidth(),"", "12", 0,true)));
    runtimeAdInfo.setAdInfo(adInfoKeys.getImpressionIdKey(), "impressionId");
    return runtimeAdInfo;

  }

  // Bolt is accepted when requested explicitly or when the creative has no click trackers
  private static boolean isBoltAccepted(final CreativeEntity creativeEntity, final boolean boltAccepted) {
    // With boltAccepted false and one click tracker, the result is false. A null or empty tracker
    // list gives true, because CollectionUtils.isEmpty treats null as empty.
    return boltAccepted || CollectionUtils.isEmpty(creativeEntity.getClickTrackers());
  }
  
  /**
   * Returns the builder unbuilt, and the caller hands it to the ServingUnit constructor.
   */
  private static ServingUnit.Builder getServingUnit(final Integer id, final int height, final int width,
      final String adType, final String fontSize, final int padding, final boolean minimal) {
    ServingUnit.Builder servingUnit = ServingUnit.newBuilder();
    servingUnit.setId(id);
    servingUnit.setSlotHeight(height);
    servingUnit.setSlotWidth(width);
    servingUnit.setAdType(adType);
    servingUnit.setFontSize(fontSize);
    servingUnit.setPadding(padding);
    servingUnit.setMinimal(minimal);
    return servingUnit;
  }
}
