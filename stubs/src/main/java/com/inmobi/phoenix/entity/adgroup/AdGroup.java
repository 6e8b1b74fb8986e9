package com.inmobi.phoenix.entity.adgroup;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the Phoenix framework's AdGroup entity (in-house, served by no registry). Its builder keeps the
 * values the workers read; the rest it takes and drops.
 */
@Getter
public class AdGroup {
  public enum MarketPlace {
    CPC
  }

  private final String adGroupId;
  private final String appId;
  private final String finalLandingUrl;
  private final boolean asyncMode;
  private final boolean latencyOptimized;
  private final boolean imaiRuleMatched;
  private final boolean boltRuleMatched;
  private final AdGroupTargeting targeting;

  private AdGroup(final Builder builder) {
    adGroupId = builder.adGroupId;
    appId = builder.appId;
    finalLandingUrl = builder.finalLandingUrl;
    asyncMode = builder.asyncMode;
    latencyOptimized = builder.latencyOptimized;
    imaiRuleMatched = builder.imaiRuleMatched;
    boltRuleMatched = builder.boltRuleMatched;
    targeting = builder.targeting;
  }

  @Setter
  public static class Builder {
    private String adGroupId;
    private String appId;
    private String finalLandingUrl;
    private boolean asyncMode;
    private boolean latencyOptimized;
    private boolean imaiRuleMatched;
    private boolean boltRuleMatched;
    private AdGroupTargeting targeting;

    public void setAdGroupIncId(final long adGroupIncId) { }
    public void setAdvertiserId(final String advertiserId) { }
    public void setApplySlack(final boolean applySlack) { }
    public void setBid(final double bid) { }
    public void setCampaignId(final String campaignId) { }
    public void setCampaignIncId(final long campaignIncId) { }
    public void setContentPreferences(final Set<Integer> contentPreferences) { }
    public void setDeliveryGuaranteed(final boolean deliveryGuaranteed) { }
    public void setDynamicPriced(final Boolean dynamicPriced) { }
    public void setEndTimeMillis(final long endTimeMillis) { }
    public void setFeedbackEnabled(final boolean feedbackEnabled) { }
    public void setFreqCapDuration(final int freqCapDuration) { }
    public void setFrequencyCap(final int frequencyCap) { }
    public void setGoalId(final int goalId) { }
    public void setGoalName(final String goalName) { }
    public void setLandingUrl(final String landingUrl) { }
    public void setManagedAdgroup(final boolean managedAdgroup) { }
    public void setMarketPlace(final MarketPlace marketPlace) { }
    public void setStartTimeMillis(final long startTimeMillis) { }
    public void setStatus(final boolean status) { }
    public void setSupplyConstraints(final List<String> supplyConstraints) { }
    public void setTargetCPA(final Double targetCPA) { }
    public void setDownloadCappingType(final int downloadCappingType) { }
    public void setNetBidDiscount(final double netBidDiscount) { }

    /** An ad group is served only with an id and its targeting. */
    protected boolean verifyBuild() {
      return adGroupId != null && targeting != null;
    }

    /** @return the ad group, or null when it does not verify. */
    public AdGroup build() {
      return verifyBuild() ? new AdGroup(this) : null;
    }
  }
}
