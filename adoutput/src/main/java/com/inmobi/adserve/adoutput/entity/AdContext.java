package com.inmobi.adserve.adoutput.entity;

import com.google.common.collect.ImmutableList;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Immutable; the builder names its methods setX, and build() throws NullPointerException when
 * siteId36 or sdkVersion is null.
 */
@Value
@Builder(setterPrefix = "set")
public class AdContext {

    @NonNull
    private String siteId36;

    @NonNull
    private String sdkVersion;

    // whether the request allows banner ads
    private boolean allowBanner;

    // list of creatives
    private ImmutableList<CreativeContext> creativeList;

    // true - requires that creatives use mraid.js
    // false - does not have mraid.js requirement
    private boolean requireMraidJs;

    private int supplyWidth;
    private int supplyHeight;
}
