/*
 * Supplies the string keys under which AccessorizedAdImpl reads and writes each per-ad value in a
 * RuntimeAdInfo, one getter per value; the eCPM key is used against the rank values instead.
 * Keeping the keys here lets the same adapter work with whatever key names an implementation
 * chooses.
 */
package com.inmobi.adserve.adoutput.adapters;

public interface AdInfoKeys {

    String getTrackingCodesKey();

    String getBeaconUrlOutputKey();

    String getAdCopyKey();

    String getImpressionIdKey();

    String getAdGroupKey();

    String getMarketPlaceKey();

    String getCscBeaconUrlKey();

    String getAdInfoCTAKey();

    String getClickUrlKey();

    String getPlacementKey();

    String getProcessedFinalLandingUrlKey();

    String getThirdPartyAdTagKey();

    String getProcessedClickTrackingUrlListKey();

    String getAsyncTypeKey();

    String getAsyncMethodKey();

    String getCreativeEntityKey();

    String getProcessedLandingPageKey();

    String getNamespaceKey();

    String getQualifiedTemplateKey();

    String getAdEcpmKey();

    String getIsBoltAcceptedKey();

    String getMetricsEnabledKey();

    String getAdGroupCustomFlagsKey();

    String getPreparedTemplateKey();
}
