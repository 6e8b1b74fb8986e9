/*
 * Holds the values needed to render one ad creative in an immutable object that can only be made
 * through its nested Builder. Callers get a Builder from newBuilder(), fill it with void setters
 * one call at a time, then call build(), which rejects a missing adId36, adImpressionId, padding
 * or ns before the private constructor copies every builder field across. Lombok's @Data adds
 * getters, equals, hashCode and toString over the final fields, but no setters because every field
 * is final.
 */
package com.inmobi.adserve.adoutput.entity;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.NonNull;

/**
 * An explicit constructor is present, so Lombok adds no constructor of its own here, and the
 * Builder is the only way to create an instance.
 */
@Data
public final class CreativeContext {

    private final String actionName;

    private final String adExternalId;

    private final String adId36;

    private final String adImpressionId;

    private final String adText;

    private final String altText;

    private final String bannerUrl;

    private final String beaconUrl;

    private final String fontSize;

    private final String linkUrl;

    private final String ns;

    private final String onTouchEndAction;

    private final String onTouchStartAction;

    private final String onClickAction;

    private final String prefix;

    private final String scriptSrc;

    private final String sproutScriptBase;

    private final String suffix;

    private final String target;

    private final String thirdPartyHtml;

    private final String tileUrl;

    /**
     * Unboxed from the builder's Integer; build() has already rejected a null padding, so the
     * unboxing in the constructor cannot throw.
     */
    private final int padding;

    /**
     * Zero when the builder never received a height or received null.
     */
    private final int height;

    private final int width;

    private final String clickServerUrl;

    private final boolean supportsCreativeApi;

    private final boolean compiledBolt;

    private final boolean metricsEnabled;

    private final String meta;

    private final String bannerUrlPrefix;

    private final boolean firesBeaconUrl;

    private final boolean firesTpit;

    private final String trackingCodes;

    private final Object jsonObject;

    private final String openingLandingUrl;

    /**
     * Lombok names the getter for a boolean field that starts with "is" after the field itself, so
     * callers read this through isInterstitial().
     */
    private final boolean isInterstitial;

    /**
     * Reads each field from the builder once, so later setter calls on the same builder do not
     * change a context that has already been built. Strings and primitives are stored as they are,
     * and jsonObject keeps the same reference the builder held.
     */
    private CreativeContext(Builder builder) {
        adExternalId = builder.adExternalId;
        adId36 = builder.adId36;
        adImpressionId = builder.adImpressionId;
        adText = builder.adText;
        altText = builder.altText;
        bannerUrl = builder.bannerUrl;
        beaconUrl = builder.beaconUrl;
        fontSize = builder.fontSize;
        linkUrl = builder.linkUrl;
        onTouchStartAction = builder.onTouchStartAction;
        onTouchEndAction = builder.onTouchEndAction;
        scriptSrc = builder.scriptSrc;
        target = builder.target;
        tileUrl = builder.tileUrl;
        // Cannot throw on unboxing here because build() has already checked padding for null.
        padding = builder.padding;
        // A missing height becomes 0 rather than failing. For example, no setHeight call gives 0,
        // and setHeight(50) gives 50. Width below follows the same rule.
        height = builder.height == null ? 0 : builder.height;
        width = builder.width == null ? 0 : builder.width;
        actionName = builder.actionName;
        thirdPartyHtml = builder.thirdPartyHtml;
        ns = builder.ns;
        prefix = builder.prefix;
        suffix = builder.suffix;
        sproutScriptBase = builder.sproutScriptBase;
        clickServerUrl = builder.clickServerUrl;
        onClickAction = builder.onClickAction;
        supportsCreativeApi = builder.supportsCreativeApi;
        compiledBolt = builder.compiledBolt;
        metricsEnabled = builder.metricsEnabled;
        meta = builder.meta;
        bannerUrlPrefix = builder.bannerUrlPrefix;
        firesBeaconUrl = builder.firesBeaconUrl;
        firesTpit = builder.firesTpit;
        trackingCodes = builder.trackingCodes;
        jsonObject = builder.jsonObject;
        openingLandingUrl = builder.openingLandingUrl;
        isInterstitial = builder.isInterstitial;
    }

    /**
     * The only way to obtain a Builder, since its constructor is private; each call returns a
     * fresh builder with every field unset.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Creative context builder
     */
    public static final class Builder {

        private String adExternalId, adText, altText, bannerUrl, beaconUrl, linkUrl, fontSize, onTouchStartAction,
                onTouchEndAction, tileUrl, target, actionName, prefix, suffix, scriptSrc, sproutScriptBase,
                thirdPartyHtml, clickServerUrl, onClickAction, meta, bannerUrlPrefix, trackingCodes, openingLandingUrl;

        /**
         * These three values are required: build() rejects the builder while any of them is still
         * null.
         */
        @NonNull
        private String adId36, adImpressionId, ns;

        /**
         * Kept boxed so that "never set" can be told apart from 0; build() requires a value.
         */
        @NonNull
        private Integer padding;

        /**
         * May stay null; the constructor turns a null height or width into 0.
         */
        private Integer height, width;

        /**
         * Each flag is false unless its setter is called with true.
         */
        private boolean supportsCreativeApi, compiledBolt, metricsEnabled, firesBeaconUrl, firesTpit, isInterstitial;

        private Object jsonObject;

        private Builder() {
        }

        /**
         * Checks the required values in a fixed order and throws NullPointerException at the first
         * null one. For example, a builder with only adId36 and padding set fails on
         * adImpressionId, before ns is checked. The builder is not cleared, so it can be changed
         * and built again.
         */
        public CreativeContext build() {
            Preconditions.checkNotNull(adId36);
            Preconditions.checkNotNull(adImpressionId);
            Preconditions.checkNotNull(padding);
            Preconditions.checkNotNull(ns);

            return new CreativeContext(this);
        }

        public void setAdExternalId(String adExternalId) {
            this.adExternalId = adExternalId;
        }

        public void setAdId36(@NonNull String adId36) {
            this.adId36 = adId36;
        }

        public void setAdImpressionId(@NonNull String adImpressionId) {
            this.adImpressionId = adImpressionId;
        }

        public void setAdText(String adText) {
            this.adText = adText;
        }

        public void setAltText(String altText) {
            this.altText = altText;
        }

        public void setBannerUrl(String bannerUrl) {
            this.bannerUrl = bannerUrl;
        }

        public void setBeaconUrl(String beaconUrl) {
            this.beaconUrl = beaconUrl;
        }

        public void setLinkUrl(String linkUrl) {
            this.linkUrl = linkUrl;
        }

        public void setFontSize(String fontSize) {
            this.fontSize = fontSize;
        }

        public void setOnTouchStartAction(String onTouchStartAction) {
            this.onTouchStartAction = onTouchStartAction;
        }

        public void setOnTouchEndAction(String onTouchEndAction) {
            this.onTouchEndAction = onTouchEndAction;
        }

        public void setTileUrl(String tileUrl) {
            this.tileUrl = tileUrl;
        }

        public void setPadding(@NonNull Integer padding) {
            this.padding = padding;
        }

        /**
         * Passing null clears an earlier value, and the built context then gets 0.
         */
        public void setHeight(Integer height) {
            this.height = height;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public void setActionName(String actionName) {
            this.actionName = actionName;
        }

        public void setNs(@NonNull String ns) {
            this.ns = ns;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public void setScriptSrc(String scriptSrc) {
            this.scriptSrc = scriptSrc;
        }

        public void setSproutScriptBase(String sproutScriptBase) {
            this.sproutScriptBase = sproutScriptBase;
        }

        public void setThirdPartyHtml(String thirdPartyHtml) {
            this.thirdPartyHtml = thirdPartyHtml;
        }

        public void setClickServerUrl(String clickServerUrl) {
            this.clickServerUrl = clickServerUrl;
        }

        public void setOnClickAction(String onClickAction) {
            this.onClickAction = onClickAction;
        }

        public void setSupportsCreativeApi(boolean supportsCreativeApi) {
            this.supportsCreativeApi = supportsCreativeApi;
        }

        public void setMeta(String meta) {
            this.meta = meta;
        }

        public void setBannerUrlPrefix(String bannerUrlPrefix) {
            this.bannerUrlPrefix = bannerUrlPrefix;
        }

        public void setCompiledBolt(boolean compiledBolt) {
            this.compiledBolt = compiledBolt;
        }

        public void setMetricsEnabled(boolean metricsEnabled) {
            this.metricsEnabled = metricsEnabled;
        }

        public void setFiresBeaconUrl(boolean firesBeaconUrl) {
            this.firesBeaconUrl = firesBeaconUrl;
        }

        public void setFiresTpit(boolean firesTpit) {
            this.firesTpit = firesTpit;
        }

        public void setTrackingCodes(String trackingCodes) {
            this.trackingCodes = trackingCodes;
        }

        /**
         * The setter is named setInterstitial, not setIsInterstitial, even though the field it
         * sets is isInterstitial.
         */
        public void setInterstitial(boolean isInterstitial) {
            this.isInterstitial = isInterstitial;
        }

        /**
         * Accepts any object without a type check and stores the reference; the built context
         * keeps that same reference.
         */
        public void setJsonObject(Object jsonObject) {
            this.jsonObject = jsonObject;
        }

        public void setOpeningLandingUrl(String openingLandingUrl) {
            this.openingLandingUrl = openingLandingUrl;
        }

    }
}
