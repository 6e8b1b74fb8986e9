package com.inmobi.phoenix.entity.advertisement;

import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeProperty;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Stand-in for the Phoenix framework's CreativeEntity (in-house, served by no registry): one creative of an ad,
 * its value being a TextCreative, BannerCreative, RichMediaSproutCreative, AdTagCreative or MetaJsonCreative.
 */
@Getter
@AllArgsConstructor
public class CreativeEntity {
  private final Long creativeId;
  private final CreativeType creativeType;
  private final CreativeContentType creativeContentType;
  private final Object value;
  private final String landingUrl;
  private final List<CreativeProperty> clickTrackers;
  private final List<CreativeProperty> trackingScript;
  private final Integer actualWidth;
  private final Integer actualHeight;
  private final String adMeta;
  private final String contentProvider;
  private final Object jsonObject;
}
