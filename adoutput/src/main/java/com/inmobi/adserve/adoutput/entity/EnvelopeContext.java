/*
 * Immutable set of per-ad values (size, URLs, ids, bid response, flags) collected through its
 * builder; Lombok's @Value makes each field private and final with a getter.
 */
package com.inmobi.adserve.adoutput.entity;

import com.inmobi.adserve.adoutput.response.rtbs.RTBBidResponse;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder(builderClassName = "EnvelopeContextBuilder", builderMethodName = "builder", setterPrefix = "set")
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class EnvelopeContext {
    private String placement;
    private String adType;
    private String actionName;
    private Integer width;
    private Integer height;
    private String landingUrl;
    private String impressionId;
    private boolean adTag;
    private String adRequestType;
    private RTBBidResponse rtbBidResponse;
    private String adMeta;
    private List<String> clickTrackerUrls;
    private boolean sproutBundle;
}
