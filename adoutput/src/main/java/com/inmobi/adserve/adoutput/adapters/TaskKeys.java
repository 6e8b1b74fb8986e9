/*
 * Supplies the names under which AccessorizedTaskImpl finds request values. Most are keys into the
 * task's garbage map, while getTargetKey names an HTTP request parameter. There are both original
 * and plain handset keys because getHandset checks the original first.
 */
package com.inmobi.adserve.adoutput.adapters;

public interface TaskKeys {
    String getSiteObjectKey();

    String getIframeIdKey();

    String getTargetKey();

    String getSelectedAdsKey();

    String getRequestedFormatKey();

    String getRtbsRequestIdKey();

    String getAdCodeRequestKey();

    String getAdCodeLanguageKey();

    String getAdCodeTypeKey();

    String getOrigHandsetKey();

    String getHandsetKey();

    String getSdkVersionKey();

    String getOutputCharsetKey();

    String getOutputContentTypeKey();

    String getOutputBytesKey();

    String getResponseCodeKey();

    String getPreparedTemplateKey();

    String getWindowsSdkKey();

    String getNormalizedUserIdKey();

    String isAppendBluekaiUrlKey();

    String getAdRequestTypeKey();

    String getRtbsImpressionIdKey();

    String getRequestIdKey();

    String getIsApiKey();

    String getExperimentIdsKey();
}
