/*
 * Defines a typed view of one ad-serving request for output rendering: site and handset, ad code
 * request settings, SDK details, request and RTB identifiers, experiment ids, and the selected
 * ads, each wrapped as an AccessorizedAd. getSite and getHandset may return null, as their
 * annotations declare.
 */
package com.inmobi.adserve.adoutput.adapters;

import com.inmobi.adserve.adoutput.entity.PreparedTemplate;
import com.inmobi.phoenix.entity.handset.Handset;
import com.inmobi.phoenix.entity.site.Site;

import java.util.List;

import javax.annotation.Nullable;

public interface AccessorizedTask {

    @Nullable
    Site getSite();

    boolean hasRichTextSupport();

    String getIframeId();

    String getTarget();

    List<AccessorizedAd> getAccessorizedAds();

    String getRequestedFormat();

    String getAdCodeRequest();

    String getAdCodeLanguage();

    String getAdCodeType();

    @Nullable
    Handset getHandset();

    String getSdkVersion();

    boolean isTerminated();

    PreparedTemplate getPreparedTemplate();

    boolean isWindowsSdk();

    boolean isAppendBluekaiUrl();

    String getNormalizedUserId();

    String getAdRequestType();

    String getRtbsRequestId();

    String getRtbsImpressionId();

    String getRequestId();

    boolean isApi();

    List<Integer> getExperimentIds();
}
