/*
 * Adapts a RuntimeAdInfo to AccessorizedAd by looking up each value under a key supplied by
 * AdInfoKeys, so the key strings live outside this class. Most getters go through getInfo, which
 * returns null for an absent key and fails fast with a ClassCastException naming the key when the
 * stored value has the wrong type. A few methods derive their answers instead: rich media and meta
 * JSON from the ad format, ad tag and Sprout bundle from the creative content type, and
 * isHttpNotWeb from custom flags and landing URLs. Setters write straight back into the shared
 * RuntimeAdInfo.
 */
package com.inmobi.adserve.adoutput.adapters;

import com.inmobi.adserve.adoutput.entity.PreparedTemplate;
import com.inmobi.adserve.adoutput.impl.Helper;
import com.inmobi.adserve.adoutput.log.ThreadLocalLogger;
import com.inmobi.adserve.adtemplate.entity.QualifiedTemplate;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.adgroup.AdGroupCustomFlags;
import com.inmobi.phoenix.entity.advertisement.Ad;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.advertisement.creative.MetaJsonCreative;
import com.inmobi.phoenix.entity.servingunit.ServingUnit;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NonNull;

@Data
public class AccessorizedAdImpl implements AccessorizedAd {

    /**
     * Holds the per-ad values; getters read from it and setters write into it, so any other holder
     * of the same RuntimeAdInfo sees the changes.
     */
    @NonNull
    private final RuntimeAdInfo runtimeAdInfo;
    /**
     * Supplies the key names, so the same adapter reads and writes wherever these keys point.
     */
    @NonNull
    private final AdInfoKeys adInfoKeys;

    <T> T getInfo(final String name, final Class<? extends T> clazz) {
        // A missing key yields null, which clazz.cast passes through unchanged, so callers get
        // null rather than an exception.
        Object value = runtimeAdInfo.getAdInfo(name);
        // The type is checked here so a wrong entry fails with the key name in the message instead
        // of as a bare cast error at the call site.
        if (value != null && !clazz.isInstance(value)) {
            throw new ClassCastException("RuntimeAdInfo:\"" + name + "\" must be of type: " + clazz.toString());
        }
        return clazz.cast(value);
    }

    @Override
    public String getTrackingCodes() {
        return getInfo(getAdInfoKeys().getTrackingCodesKey(), String.class);
    }

    @Override
    public String getBeaconUrl() {
        return getInfo(getAdInfoKeys().getBeaconUrlOutputKey(), String.class);
    }

    @Override
    public String getAdCopy() {
        return getInfo(getAdInfoKeys().getAdCopyKey(), String.class);
    }

    @Override
    public String getImpressionId() {
        return getInfo(getAdInfoKeys().getImpressionIdKey(), String.class);
    }

    @Override
    public AdGroup getAdGroup() {
        return getInfo(getAdInfoKeys().getAdGroupKey(), AdGroup.class);
    }

    @Override
    public AdGroup.MarketPlace getMarketPlace() {
        return getInfo(getAdInfoKeys().getMarketPlaceKey(), AdGroup.MarketPlace.class);
    }

    @Override
    public String getCscBeaconUrl() {
        return getInfo(getAdInfoKeys().getCscBeaconUrlKey(), String.class);
    }

    @Override
    public String getCta() {
        return getInfo(getAdInfoKeys().getAdInfoCTAKey(), String.class);
    }

    @Override
    public String getClickUrl() {
        return getInfo(getAdInfoKeys().getClickUrlKey(), String.class);
    }

    @Override
    public ServingUnit getSelectedServingUnit() {
        return getRuntimeAdInfo().getSelectedServingUnit();
    }

    @Override
    public Ad getAdvertisement() {
        return getRuntimeAdInfo().getAdvertisement();
    }

    @Override
    public String getPlacement() {
        return getInfo(getAdInfoKeys().getPlacementKey(), String.class);
    }

    @Override
    public void setRtaId(int rtaId) {
        getRuntimeAdInfo().setRtaId(rtaId);
    }

    @Override
    public boolean isRichMedia() {
        // INTERSTITIAL, EXPANDABLE and RICH_BANNER count as rich media; every other format returns
        // false.
        switch (getRuntimeAdInfo().getAdvertisement().getAdFormat()) {
            case INTERSTITIAL:
            case EXPANDABLE:
            case RICH_BANNER:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String getFinalLandingUrl() {
        return getInfo(getAdInfoKeys().getProcessedFinalLandingUrlKey(), String.class);
    }

    @Override
    public List<String> getClickTrackingUrlList() {
        // The raw List.class lookup only checks that the value is a List; element types are not
        // checked here.
        return getInfo(getAdInfoKeys().getProcessedClickTrackingUrlListKey(), List.class);
    }

    @Override
    public String getFullMeta() {
        // Only META ads carry meta JSON: the creative's value is cast to MetaJsonCreative and its
        // JSON returned, and every other format yields null.
        if (getAdvertisement().getAdFormat() == CreativeType.META) {
            MetaJsonCreative metaJsonCreative = (MetaJsonCreative) getCreativeEntity().getValue();
            return metaJsonCreative.getJson();
        }
        return null;
    }

    @Override
    public String getThirdPartyAdTag() {
        return getInfo(getAdInfoKeys().getThirdPartyAdTagKey(), String.class);
    }

    @Override
    public void logParameters(final Integer asyncType, final Integer asyncMethod) {
        ThreadLocalLogger.debug("ASYNC_TYPE : ", asyncType);
        ThreadLocalLogger.debug("ASYNC_METHOD : ", asyncMethod);
        // Both values are narrowed to short before storing, so readers of these keys receive Short
        // objects.
        runtimeAdInfo.setAdInfo(adInfoKeys.getAsyncTypeKey(), asyncType.shortValue());
        runtimeAdInfo.setAdInfo(adInfoKeys.getAsyncMethodKey(), asyncMethod.shortValue());
    }

    @Override
    public String getNamespace() {
        return getInfo(getAdInfoKeys().getNamespaceKey(), String.class);
    }

    private static Map<String, String> getQueryMap(final String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params) {
            String name = param.split("=")[0];
            String value = param.split("=")[1];
            map.put(name, value);
        }
        return map;
    }

    @Override
    public PreparedTemplate getPreparedTemplate() {
        return getInfo(getAdInfoKeys().getPreparedTemplateKey(), PreparedTemplate.class);
    }

    @Override
    public CreativeEntity getCreativeEntity() {
        return getInfo(getAdInfoKeys().getCreativeEntityKey(), CreativeEntity.class);
    }

    @Override
    public boolean isAdTag() {
        return getCreativeEntity().getCreativeContentType() == CreativeContentType.HTML;
    }

    @Override
    public String getProcessedLandingPage() {
        return getInfo(getAdInfoKeys().getProcessedLandingPageKey(), String.class);
    }

    @Override
    public QualifiedTemplate getQualifiedTemplate() {
        return getInfo(getAdInfoKeys().getQualifiedTemplateKey(), QualifiedTemplate.class);
    }

    @Override
    public Double getAdEcpm() {
        // The eCPM is read from the ad's rank values under the eCPM key, not from the generic ad
        // info map that getInfo uses.
        return getRuntimeAdInfo().getRank(getAdInfoKeys().getAdEcpmKey());
    }

    @Override
    public boolean getMetricsEnabled() {
        return getInfo(getAdInfoKeys().getMetricsEnabledKey(), Boolean.class);
    }

    @Override
    public void setMetricsEnabled(boolean metricsEnabled) {
        // Stored as a Boolean under the same key getMetricsEnabled reads.
        getRuntimeAdInfo().setAdInfo(getAdInfoKeys().getMetricsEnabledKey(), metricsEnabled);
    }

    @Override
    public void setPreparedTemplate(PreparedTemplate preparedTemplate) {
        // Overwrites the template under the key getPreparedTemplate reads, so later calls on this
        // ad return the new one.
        getRuntimeAdInfo().setAdInfo(getAdInfoKeys().getPreparedTemplateKey(), preparedTemplate);
    }

    private static boolean isHttp(final String urlString) {
        // A null string makes URI.create throw NullPointerException, and a URI without a scheme
        // makes getScheme return null. Both land in the catch and return false, as do malformed
        // strings. Only an http scheme in any letter case gives true, so "HTTP" passes and "https"
        // does not.
        try {
            URI lp = URI.create(urlString);
            if (lp == null || !lp.getScheme().equalsIgnoreCase("http")) {
                return false;
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            ThreadLocalLogger.errorException(e, "Can't parse LP");
            return false;
        }
        return true;
    }

    @Override
    public boolean isBoltAccepted() {
        return getInfo(getAdInfoKeys().getIsBoltAcceptedKey(), Boolean.class);
    }

    @Override
    public boolean isSproutBundle() {
        // Requires a creative entity stored for this ad, as isAdTag does; the enum comparison
        // gives the same result as ==.
        return getCreativeEntity().getCreativeContentType().equals(CreativeContentType.SPROUT);
    }

    @Override
    public boolean isHttpNotWeb() {
        // Starts as false and becomes true only when the ad group's custom flags mark the ad as
        // http-not-web.
        boolean isApk = false;
        AdGroupCustomFlags adGroupCustomFlags = getInfo(getAdInfoKeys().getAdGroupCustomFlagsKey(),
                AdGroupCustomFlags.class);
        // The flags are optional; when they are absent, the decision falls to the landing URLs.
        if (adGroupCustomFlags != null) {
            isApk = adGroupCustomFlags.isHttpNotWeb();
        }
        // Trace: with no flag and a final landing URL using http, the result is true; with https
        // it is false. Without a final URL, a processed landing page that Helper marks as IAT
        // inverts the scheme test, so an https IAT page gives true, while a non-IAT page uses the
        // plain test.
        if (!isApk) {
            if (null != getFinalLandingUrl()) {
                return isHttp(getFinalLandingUrl());
            } else if (Helper.getInstance().isIAT(getProcessedLandingPage())) {
                return !isHttp(getProcessedLandingPage());
            } else {
                return isHttp(getProcessedLandingPage());
            }
        }
        // Reached only when the custom flag is set, so this returns true.
        return isApk;
    }

    @Override
    public String toString() {
        // Prints only the runtime info and leaves out the key provider.
        return "AccessorizedAdImpl{" +
                "runtimeAdInfo=" + runtimeAdInfo +
                '}';
    }
}
