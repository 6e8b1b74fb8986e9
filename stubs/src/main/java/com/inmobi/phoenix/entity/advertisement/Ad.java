package com.inmobi.phoenix.entity.advertisement;

import com.inmobi.adserve.types.Category;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;

import java.util.List;

import lombok.Getter;

/**
 * Stand-in for the Phoenix framework's Ad entity (in-house, served by no registry). Keeps the values the workers
 * read.
 */
@Getter
public class Ad {
  private final Long id;
  private final String adId;
  private final CreativeType adFormat;
  private final String adTileUrl;
  private final String adGroupId;
  private final boolean roiGuidStatus;
  private final boolean roiSiteStatus;

  public Ad(final Long adIncId, final int adVersion, final String adId, final String adName, final CreativeType adFormat,
            final String advertiserId, final String adTileUrl, final boolean adroitFeedbackEnabled,
            final double ecpcFactor, final String campaignId, final String adGroupId, final Category category,
            final String landingUrl, final String status, final boolean roiGuidStatus, final boolean roiSiteStatus,
            final List<CreativeEntity> creativeEntityList, final AdGroup.MarketPlace marketPlace) {
    this.id = adIncId;
    this.adId = adId;
    this.adFormat = adFormat;
    this.adTileUrl = adTileUrl;
    this.adGroupId = adGroupId;
    this.roiGuidStatus = roiGuidStatus;
    this.roiSiteStatus = roiSiteStatus;
  }

  public String getIdBase36() {
    return Long.toString(id, 36);
  }
}
