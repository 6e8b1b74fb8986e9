package com.inmobi.adserve.creativetool.helper;

import com.beust.jcommander.internal.Lists;
import com.inmobi.adserve.types.Category;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.Ad;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;

import java.util.List;

/**
 * Holds placeholder values for the Ad constructor, so createAd works without any setter being
 * called. Each setter only replaces one stored value.
 */
public class AdProvider {

  private String                   adId               = "adId";
  
  /**
   * Boxed, so setAdIncId(null) passes null to the Ad constructor.
   */
  private Long                     adIncId            = 123l;

  private CreativeType             adFormat           = CreativeType.TEXT;

  private String                   adName             = "adName";

  private int                      adVersion          = 1;

  private String                   advertiserId       = "advertiserId";

  private String                   adTileUrl          = "adTileUrl";

  private boolean                  adroitFeedbackEnabled = false;

  private double                   ecpcFactor         = .02;

  private String                   campaignId         = "campaignId";

  private String                   adGroupId          = "adGroupId";

  private Category                 category           = Category.PERFORMANCE;

  private String                   landingURL         = "http://landingUrl/";

  /**
   * No default: stays null unless setStatus is called, and that null is passed to Ad.
   */
  private String                   status;

  private boolean                  roiGuidStatus      = false;

  private boolean                  roiSiteStatus      = false;

  /**
   * One mutable list object goes to every Ad built here until setCreativeEntityList replaces it.
   */
  private List<CreativeEntity>     creativeEntityList = Lists.newArrayList();

  public AdProvider() {

  }

  /**
   * Creates a new Ad per call. The marketplace is always CPC, and no field or setter changes it.
   */
  public Ad createAd() {
    return new Ad(adIncId, adVersion, adId, adName, adFormat, advertiserId, adTileUrl, adroitFeedbackEnabled, ecpcFactor,
        campaignId, adGroupId, category, landingURL, status, roiGuidStatus, roiSiteStatus, creativeEntityList, AdGroup.MarketPlace.CPC);
  }

  public void setAdId(String adId) {
    this.adId = adId;
  }

  public void setAdIncId(Long adIncId) {
    this.adIncId = adIncId;
  }

  public void setAdFormat(CreativeType adFormat) {
    this.adFormat = adFormat;
  }

  public void setAdName(String adName) {
    this.adName = adName;
  }

  public void setAdVersion(int adVersion) {
    this.adVersion = adVersion;
  }

  public void setAdvertiserId(String advertiserId) {
    this.advertiserId = advertiserId;
  }

  public void setAdTileUrl(String adTileUrl) {
    this.adTileUrl = adTileUrl;
  }

  public void setAdroitFeedbackEnabled(boolean adroitFeedbackEnabled) {
    this.adroitFeedbackEnabled = adroitFeedbackEnabled;
  }

  public void setEcpcFactor(double ecpcFactor) {
    this.ecpcFactor = ecpcFactor;
  }

  public void setCampaignId(String campaignId) {
    this.campaignId = campaignId;
  }

  public void setAdGroupId(String adGroupId) {
    this.adGroupId = adGroupId;
  }

  public void setCategory(Category category) {
    this.category = category;
  }

  public void setLandingURL(String landingURL) {
    this.landingURL = landingURL;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setRoiGuidStatus(boolean roiGuidStatus) {
    this.roiGuidStatus = roiGuidStatus;
  }

  public void setRoiSiteStatus(boolean roiSiteStatus) {
    this.roiSiteStatus = roiSiteStatus;
  }

  public void setCreativeEntityList(List<CreativeEntity> creativeEntityList) {
    this.creativeEntityList = creativeEntityList;
  }

}
