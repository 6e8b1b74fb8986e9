/*
 * Holds a fixed set of ad-rendering settings and URLs, which can only be made by filling a Builder
 * from newBuilder() and calling build(). build() copies each Builder field into the matching final
 * field. Lombok's @Data supplies getters, equals, hashCode and toString for the finished object,
 * and @Setter gives the Builder its setters. A Builder can be reused, since build() reads its
 * current values on each call, and later setter calls don't change contexts already built.
 */
package com.inmobi.adserve.adoutput.entity;

import java.util.List;

import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@Accessors(prefix = "")
public final class DecoratorContext {
    private final String ns;
    private final String clickServerUrl;
    private final String finalLandingUrl;
    private final String trackingCodes;
    private final boolean isWeb;
    private final String appId;
    private final boolean asyncEnabled;
    private final boolean useSkStore;
    private final List<String> clickTrackingUrlList;
    private final boolean isTwoPieceRm;
    private final boolean requireMraidJs;
    private final boolean appendBluekaiUrl;
    private final String normalizedUserId;
    private final String landingUrl;
    private final String adMeta;
    private final String beaconUrl;
    private final String contentProvider;
    private final boolean isApi;
    private final boolean isInMobiSdk;
    private final boolean isNotTpat;
    private final String sdkVersion;
    private final boolean windowsCsSdk;
    private final boolean latencyOptimised;
    private final boolean httpNotWeb;
    private final boolean compiledBolt;
    private final boolean metricsEnabled;
    private final boolean hiddenWebView;
    private final String imaiBaseUrl;

    /**
     * The only way to get a Builder, since the Builder constructor is private.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Only build() reaches this constructor. Any primitive flag left unset in the Builder arrives
     * as false, and any String or list left unset arrives as null.
     */
    private DecoratorContext(Builder builder) {
        this.clickServerUrl = builder.clickServerUrl;
        this.finalLandingUrl = builder.finalLandingUrl;
        this.ns = builder.ns;
        this.trackingCodes = builder.trackingCodes;
        // isWeb is the only wrapper type in the Builder, so it is folded to a primitive here: null
        // becomes false, TRUE becomes true and FALSE becomes false.
        this.isWeb = Boolean.TRUE.equals(builder.isWeb);
        this.appId = builder.appId;
        this.asyncEnabled = builder.asyncEnabled;
        this.useSkStore = builder.useSkStore;
        // The list reference is stored as given, so changes made to that list after build() are
        // seen through this context.
        this.clickTrackingUrlList = builder.clickTrackingUrlList;
        this.isTwoPieceRm = builder.isTwoPieceRm;
        this.requireMraidJs = builder.requireMraidJs;
        this.appendBluekaiUrl = builder.appendBluekaiUrl;
        this.normalizedUserId = builder.normalizedUserId;
        this.landingUrl = builder.landingUrl;
        this.adMeta = builder.adMeta;
        this.beaconUrl = builder.beaconUrl;
        this.contentProvider = builder.contentProvider;
        this.isApi = builder.isApi;
        this.isNotTpat = builder.isNotTpat;
        this.sdkVersion = builder.sdkVersion;
        this.windowsCsSdk = builder.windowsCsSdk;
        this.latencyOptimised = builder.latencyOptimised;
        this.httpNotWeb = builder.httpNotWeb;
        this.isInMobiSdk = builder.isInMobiSdk;
        this.compiledBolt = builder.compiledBolt;
        this.metricsEnabled = builder.metricsEnabled;
        this.hiddenWebView = builder.hiddenWebView;
        this.imaiBaseUrl = builder.imaiBaseUrl;

    }

    /**
     * These Lombok setters return void, so only setClickTrackingUrlList can be chained. Lombok
     * drops the is prefix for primitive booleans, giving for example setTwoPieceRm, but the
     * Boolean isWeb keeps setIsWeb.
     */
    @Setter
    @Accessors(prefix = "")
    public static final class Builder {
        private String ns;
        private String clickServerUrl;
        private String finalLandingUrl;
        private String trackingCodes;
        private Boolean isWeb;
        private String appId;
        private boolean asyncEnabled;
        private boolean useSkStore;
        private List<String> clickTrackingUrlList;
        private boolean isTwoPieceRm;
        private boolean requireMraidJs;
        private boolean appendBluekaiUrl;
        private String normalizedUserId;
        private String landingUrl;
        private String adMeta;
        private String beaconUrl;
        private String contentProvider;
        private boolean isApi;
        private boolean isNotTpat;
        private String sdkVersion;
        private boolean windowsCsSdk;
        private boolean compiledBolt;
        private boolean metricsEnabled;
        private boolean latencyOptimised;
        private boolean httpNotWeb;
        private boolean isInMobiSdk;
        private boolean hiddenWebView;
        private String imaiBaseUrl;

        private Builder() {}

        /**
         * Because this setter is written by hand, Lombok generates none for this field, and
         * returning this lets it sit inside a call chain.
         */
        public Builder setClickTrackingUrlList(List<String> clickTrackingUrlList) {
            this.clickTrackingUrlList = clickTrackingUrlList;
            return this;
        }

        /**
         * Each call makes a new context from whatever values the Builder holds at that moment.
         */
        public DecoratorContext build() {
            return new DecoratorContext(this);
        }
    }
}
