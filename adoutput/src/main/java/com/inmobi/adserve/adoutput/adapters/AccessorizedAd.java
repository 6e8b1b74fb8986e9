/*
 * Defines a read-mostly view of one selected ad for output rendering: text fields such as tracking
 * codes, beacon and click URLs, ad copy and call to action, plus the ad group, serving unit,
 * creative and templates. Most methods only read. The setters for RTA id, metrics flag and
 * prepared template, and logParameters, write back into the ad's runtime state.
 * AccessorizedTask.getAccessorizedAds hands out instances, each backed by a RuntimeAdInfo in
 * AccessorizedAdImpl.
 */
package com.inmobi.adserve.adoutput.adapters;

import com.inmobi.adserve.adoutput.entity.PreparedTemplate;
import com.inmobi.adserve.adtemplate.entity.QualifiedTemplate;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.Ad;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.servingunit.ServingUnit;

import java.util.List;

public interface AccessorizedAd {

    String getTrackingCodes();

    String getBeaconUrl();

    String getAdCopy();

    String getImpressionId();

    AdGroup getAdGroup();

    AdGroup.MarketPlace getMarketPlace();

    String getCscBeaconUrl();

    String getCta();

    String getClickUrl();

    ServingUnit getSelectedServingUnit();

    Ad getAdvertisement();

    String getPlacement();

    void setRtaId(int rtaId);

    boolean isRichMedia();

    String getFinalLandingUrl();

    String getThirdPartyAdTag();

    List<String> getClickTrackingUrlList();

    /**
     * Records the async type and method for this ad; the implementation logs both and stores them
     * in the ad's runtime info.
     */
    void logParameters(Integer asyncType, Integer asyncMethod);

    PreparedTemplate getPreparedTemplate();

    String getNamespace();

    CreativeEntity getCreativeEntity();

    boolean isAdTag();

    String getProcessedLandingPage();

    QualifiedTemplate getQualifiedTemplate();

    Double getAdEcpm();

    boolean isBoltAccepted();

    boolean isSproutBundle();

    boolean isHttpNotWeb();

    String getFullMeta();

    boolean getMetricsEnabled();

    void setMetricsEnabled(final boolean metricsEnabled);

    void setPreparedTemplate(final PreparedTemplate preparedTemplate);

}
