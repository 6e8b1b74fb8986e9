package com.inmobi.phoenix.entity.site;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Stand-in for the Phoenix framework's Site entity (in-house, served by no registry). Its builder keeps the values
 * the workers read; the rest it takes and drops.
 */
public class Site {
  public enum SiteStatus {
    ACTIVE
  }

  private final long id;
  private final int siteCategory;
  private final int allowBanner;
  private final boolean rtaSite;

  private Site(final Builder builder) {
    id = builder.id;
    siteCategory = builder.siteCategory;
    allowBanner = builder.allowBanner;
    rtaSite = builder.rtaSite;
  }

  public String getIdBase36() {
    return Long.toString(id, 36);
  }

  public int getSiteCategoryId() {
    return siteCategory;
  }

  public boolean allowBanner() {
    return allowBanner != 0;
  }

  public boolean isRtaSite() {
    return rtaSite;
  }

  public static class Builder {
    private long id;
    private int siteCategory;
    private int allowBanner;
    private boolean rtaSite;

    public Builder setId(final Long id) {
      this.id = id;
      return this;
    }

    public Builder setSiteCategory(final int siteCategory) {
      this.siteCategory = siteCategory;
      return this;
    }

    public Builder setAllowBanner(final int allowBanner) {
      this.allowBanner = allowBanner;
      return this;
    }

    public Builder setIsRtaSite() {
      this.rtaSite = true;
      return this;
    }

    public Builder setSiteId(final String siteId) { return this; }
    public Builder setSiteName(final String siteName) { return this; }
    public Builder setSiteType(final int siteType) { return this; }
    public Builder setSiteUrl(final URI siteUrl) { return this; }
    public Builder setPublisherId(final String publisherId) { return this; }
    public Builder setSiteStatus(final SiteStatus siteStatus) { return this; }
    public Builder setBeaconEnabled(final boolean beaconEnabled) { return this; }
    public Builder setAcceptDemog(final boolean acceptDemog) { return this; }
    public Builder setPubShare(final double pubShare) { return this; }
    public Builder setSitePlatform(final int sitePlatform) { return this; }
    public Builder setIsManual(final boolean isManual) { return this; }
    public Builder setFlexCategories(final Set<Long> flexCategories) { return this; }
    public Builder setContentPreferences(final Set<Integer> contentPreferences) { return this; }
    public Builder setTagList(final SortedSet<Integer> tagList) { return this; }
    public Builder setIsDefaultPresent(final boolean isDefaultPresent) { return this; }
    public Builder setAcceptSelfServe(final boolean acceptSelfServe) { return this; }
    public Builder setAcceptRichMediaOnWeb(final Boolean acceptRichMediaOnWeb) { return this; }
    public Builder setAcceptThirdPartyAds(final boolean acceptThirdPartyAds) { return this; }
    public Builder setAdvAdInclFlag(final String advAdInclFlag) { return this; }
    public Builder setSiteCategories(final SortedSet<CategoryWeight> siteCategories) { return this; }
    public Builder setSiteDemogMap(final Map<String, SortedSet<CategoryWeight>> siteDemogMap) { return this; }
    public Builder setAllowCategoryTargeting(final boolean allowCategoryTargeting) { return this; }
    public Builder setStatus(final String status) { return this; }
    public Builder setCpcFloor(final double cpcFloor) { return this; }
    public Builder setCpmFloor(final double cpmFloor) { return this; }
    public Builder setIsCpmOnly(final boolean isCpmOnly) { return this; }
    public Builder setIsTestMode(final boolean isTestMode) { return this; }
    public Builder setTestDeviceIds(final Set<String> testDeviceIds) { return this; }
    public Builder setEnableBolt(final boolean enableBolt) { return this; }
    public Builder setEnableEcpmGoal(final boolean enableEcpmGoal) { return this; }
    public Builder setEcpmGoal(final double ecpmGoal) { return this; }
    public Builder setTestIpList(final Set<String> testIpList) { return this; }
    public Builder setIsNfrEnabled(final boolean isNfrEnabled) { return this; }
    public Builder setCommonDeviceOrientation(final int commonDeviceOrientation) { return this; }
    public Builder setEnableAllDefaultTemplates(final boolean enableAllDefaultTemplates) { return this; }
    public Builder setDefaultTemplateInclusionList(final Set<Long> defaultTemplateInclusionList) { return this; }
    public Builder setCustomTemplateInclusionList(final Set<Long> customTemplateInclusionList) { return this; }
    public Builder setEnableSystemTemplateFallback(final boolean enableSystemTemplateFallback) { return this; }
    public Builder setDomainTraffic(final int domainTraffic) { return this; }
    public Builder setDefaultSiteSlotId(final long defaultSiteSlotId) { return this; }

    public Site build() {
      return new Site(this);
    }
  }
}
