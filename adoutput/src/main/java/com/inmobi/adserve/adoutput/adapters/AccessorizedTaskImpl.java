/*
 * Adapts a Task to AccessorizedTask by reading named values from the task's garbage map under keys
 * from TaskKeys. getGarbage returns null for absent keys and throws a ClassCastException naming
 * the key on a type mismatch. The target is the exception: it comes from the HTTP request
 * parameters. Selected ads are wrapped once into AccessorizedAdImpl instances that share the given
 * AdInfoKeys, then cached on this object.
 */
package com.inmobi.adserve.adoutput.adapters;

import com.google.common.collect.ImmutableList;
import com.inmobi.adserve.adoutput.entity.PreparedTemplate;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.handset.Handset;
import com.inmobi.phoenix.entity.site.Site;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NonNull;

@Data
public class AccessorizedTaskImpl implements AccessorizedTask {

    @NonNull
    private final Task task;
    @NonNull
    private final TaskKeys taskKeys;
    @NonNull
    private final AdInfoKeys adInfoKeys;
    /**
     * Null until the first getAccessorizedAds call builds it; after that, the same list is
     * returned.
     */
    private List<AccessorizedAd> accessorizedAds = null;

    private <T> T getGarbage(final String name, final Class<T> clazz) {
        Object value = task.getGarbage(name);
        if (value != null && !clazz.isInstance(value)) {
            throw new ClassCastException("Key: " + name + " in task is not of type: " + clazz.getName());
        }
        return clazz.cast(value);
    }

    @Override
    public Site getSite() {
        return getGarbage(taskKeys.getSiteObjectKey(), Site.class);
    }

    @Override
    public boolean hasRichTextSupport() {
        final Handset handset = getHandset();
        final Site site = getSite();
        // Rich text needs both a handset and a site, each flagged for RTA; a missing one gives
        // false rather than an exception.
        return (handset != null && site != null && handset.isRtaHandset() && site.isRtaSite());
    }

    @Override
    public String getIframeId() {
        return getGarbage(taskKeys.getIframeIdKey(), String.class);
    }

    @Override
    public String getTarget() {
        // Unlike the other getters, this reads the HTTP request parameters instead of the garbage
        // map.
        return task.getHttpRequest().getParameter(taskKeys.getTargetKey());
    }


    @Override
    public List<AccessorizedAd> getAccessorizedAds() {
        // Because of this cache, ads stored after the first call are not picked up unless the list
        // is replaced through the setter.
        if (null != accessorizedAds) {
            return accessorizedAds;
        }
        List<RuntimeAdInfo> selectedAds = getSelectedAds();
        if (selectedAds == null) {
            // A missing selected-ads entry yields an immutable empty list, which is cached too, so
            // callers cannot add to it.
            this.accessorizedAds = ImmutableList.of();
            return accessorizedAds;
        }
        List<AccessorizedAd> accessorizedAds = new ArrayList<>();
        for (RuntimeAdInfo runtimeAdInfo : selectedAds) {
            // Null entries are skipped, so three stored entries with one null give two wrapped
            // ads.
            if (null != runtimeAdInfo) {
                accessorizedAds.add(new AccessorizedAdImpl(runtimeAdInfo, adInfoKeys));
            }
        }
        this.accessorizedAds = accessorizedAds;
        return accessorizedAds;
    }

    @Override
    public String getRequestId() {
        return getGarbage(taskKeys.getRequestIdKey(), String.class);
    }

    @Override
    public String getRtbsRequestId() {
        return getGarbage(taskKeys.getRtbsRequestIdKey(), String.class);
    }

    @Override
    public String getRtbsImpressionId() {
        return getGarbage(taskKeys.getRtbsImpressionIdKey(), String.class);
    }

    @Override
    public String getRequestedFormat() {
        return getGarbage(taskKeys.getRequestedFormatKey(), String.class);
    }

    @Override
    public String getAdCodeRequest() {
        return getGarbage(taskKeys.getAdCodeRequestKey(), String.class);
    }

    @Override
    public String getAdCodeLanguage() {
        return getGarbage(taskKeys.getAdCodeLanguageKey(), String.class);
    }

    @Override
    public String getAdCodeType() {
        return getGarbage(taskKeys.getAdCodeTypeKey(), String.class);
    }

    @Override
    @Nullable
    public Handset getHandset() {
        // The original handset takes priority and the plain handset key is the fallback; null is
        // returned when neither is set.
        Handset handset = getGarbage(taskKeys.getOrigHandsetKey(), Handset.class);
        if (handset == null) {
            handset = getGarbage(taskKeys.getHandsetKey(), Handset.class);
        }
        return handset;
    }

    @Override
    public String getSdkVersion() {
        return getGarbage(taskKeys.getSdkVersionKey(), String.class);
    }

    @Override
    public boolean isTerminated() {
        return task.isTerminated();
    }

    @Override
    public PreparedTemplate getPreparedTemplate() {
        return getGarbage(taskKeys.getPreparedTemplateKey(), PreparedTemplate.class);
    }

    @Override
    public boolean isWindowsSdk() {
        String ret = getGarbage(taskKeys.getWindowsSdkKey(), String.class);
        // The flag is stored as text; Boolean.valueOf gives true only for "true" in any letter
        // case, and false for null or anything else.
        return Boolean.valueOf(ret);
    }

    @Override
    public boolean isAppendBluekaiUrl() {
        return getGarbage(taskKeys.isAppendBluekaiUrlKey(), Boolean.class);
    }

    @Override
    public String getNormalizedUserId() {
        return getGarbage(taskKeys.getNormalizedUserIdKey(), String.class);
    }

    @Override
    public String getAdRequestType() {
        String adRequestType = getGarbage(taskKeys.getAdRequestTypeKey(), String.class);
        if (adRequestType == null) {
            // Absence maps to the empty string, so callers can compare the result without a null
            // check.
            adRequestType = "";
        }
        return adRequestType;
    }

    @Override
    public boolean isApi() {
        return getGarbage(taskKeys.getIsApiKey(), Boolean.class);
    }

    @Override
    public List<Integer> getExperimentIds() {
        // The raw List lookup checks only that the value is a List, not its element types.
        return getGarbage(taskKeys.getExperimentIdsKey(), List.class);
    }

    public List<RuntimeAdInfo> getSelectedAds() {
        // Public but outside the interface; returns the raw RuntimeAdInfo list that
        // getAccessorizedAds wraps, or null when none is stored.
        return getGarbage(taskKeys.getSelectedAdsKey(), List.class);
    }
}
