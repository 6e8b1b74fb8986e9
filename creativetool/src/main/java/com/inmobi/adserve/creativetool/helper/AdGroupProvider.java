/*
 * Builds AdGroup entities filled with placeholder values. Each field holds a default that its
 * setter can replace. createAdGroup reads all thirty fields at call time and copies them into a
 * new AdGroup.Builder whose verifyBuild returns true. Setters must run before createAdGroup to
 * take effect, and one provider can be called many times, each call reflecting the fields as they
 * stand then. Collection fields are passed by reference, so unless a setter replaces them, every
 * builder from one provider is handed the same instances.
 */
package com.inmobi.adserve.creativetool.helper;

import com.google.common.collect.ImmutableSet;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.adgroup.AdGroupTargeting;

import java.util.ArrayList;
import java.util.Set;

public class AdGroupProvider {

  /**
   * Starts at Integer.MAX_VALUE, the largest int, rather than a small count.
   */
  private int                     frequencyCap              = Integer.MAX_VALUE;

  private int                     freqCapDuration           = 1000000;

  private String                  adGroupId                 = "adGroupId";

  private long                    adGroupIncId              = 123;

  private String                  campaignId                = "campaignId";

  private String                  landingUrl                = "http://adoutput.example/landingUrl";

  private double                  bid                       = 0.02;

  /**
   * Stays null unless setTargeting is called, and createAdGroup passes that null to the builder as
   * is.
   */
  private AdGroupTargeting        targeting                 = null;

  /**
   * Forwarded to setEndTimeMillis, as startTime is to setStartTimeMillis. Long.MAX_VALUE here with
   * a start of 0 gives a window from the epoch to the largest long millisecond value.
   */
  private long                    endTime                   = Long.MAX_VALUE;

  private long                    startTime                 = 0;

  /**
   * Guava's empty ImmutableSet. setContentPreferences accepts any Set in its place.
   */
  private Set<Integer>            contentPreferences        = ImmutableSet.of();

  private String                  advertiserId              = "advertiserId";

  private int                     goalId                    = 0;

  private boolean                 isFeedbackEnabled         = true;

  private boolean                 isManagedAdgroup          = true;

  private String                  goalName                  = "goalName";

  /**
   * This is the only mutable collection default. The same ArrayList goes to every createAdGroup
   * call on this provider.
   */
  private ArrayList<String>       supplyConstraints         = new ArrayList<String>();

  private boolean                 isDeliveryGuaranteed      = false;

  private AdGroup.MarketPlace     marketPlace               = AdGroup.MarketPlace.CPC;

  /**
   * Boxed Double, so setTargetCPA can store null, which is then handed on to the builder.
   */
  private Double                  targetCPA                 = 1.0;

  /**
   * Boxed Boolean. Its setter is named setIsdynamicPriced, while the builder method it feeds is
   * setDynamicPriced.
   */
  private Boolean                 isdynamicPriced           = true;

  private boolean                 applySlack                = false;

  private long                    campaignIncId             = 123;

  private boolean                 status                    = true;

  private String                  finalLandingUrl           = "http://adoutput.example/finalLandingUrl";

  private boolean                 isAsyncMode               = false;

  private String                  appId                     = "appId";

  private int                     downloadCappingType       = 0;

  private boolean                 isLatencyOptimized        = false;

  private double                  netBidDiscount            = 0;

  /**
   * Uses a new builder on each call and never changes the provider's own fields, so repeated calls
   * read the same inputs unless a setter ran in between.
   */
  public AdGroup createAdGroup() {

    // Builder that skips validation so the placeholder values are accepted
    AdGroup.Builder builder = new AdGroup.Builder() {
      // This override belongs only to this anonymous subclass, so other AdGroup.Builder users keep
      // their normal verification.
      @Override
      protected boolean verifyBuild() {
        return true;
      }
    };

    builder.setAdGroupId(adGroupId);

    builder.setAdGroupIncId(adGroupIncId);

    builder.setAdvertiserId(advertiserId);

    builder.setAppId(appId);

    builder.setApplySlack(applySlack);

    builder.setAsyncMode(isAsyncMode);

    builder.setBid(bid);

    builder.setCampaignId(campaignId);

    builder.setCampaignIncId(campaignIncId);

    builder.setContentPreferences(contentPreferences);

    builder.setDeliveryGuaranteed(isDeliveryGuaranteed);

    builder.setDynamicPriced(isdynamicPriced);

    builder.setEndTimeMillis(endTime);

    builder.setFeedbackEnabled(isFeedbackEnabled);

    builder.setFinalLandingUrl(finalLandingUrl);

    builder.setFreqCapDuration(freqCapDuration);

    builder.setFrequencyCap(frequencyCap);

    builder.setGoalId(goalId);

    builder.setGoalName(goalName);

    builder.setLandingUrl(landingUrl);

    builder.setLatencyOptimized(isLatencyOptimized);

    builder.setManagedAdgroup(isManagedAdgroup);

    builder.setMarketPlace(marketPlace);

    builder.setStartTimeMillis(startTime);

    builder.setStatus(status);

    builder.setSupplyConstraints(supplyConstraints);

    builder.setTargetCPA(targetCPA);

    builder.setTargeting(targeting);

    builder.setDownloadCappingType(downloadCappingType);

    builder.setNetBidDiscount(netBidDiscount);

    AdGroup adGroup = builder.build();
    // A null from build() becomes a NullPointerException with no message here, instead of at the
    // caller's first use of the result.
    if (adGroup == null) {
      throw new NullPointerException();
    }
    return adGroup;
  }

  public void setFrequencyCap(int aFrequencyCap) {
    frequencyCap = aFrequencyCap;
  }

  public void setFreqCapDuration(int aFreqCapDuration) {
    freqCapDuration = aFreqCapDuration;
  }

  public void setAdGroupId(String aAdGroupId) {
    adGroupId = aAdGroupId;
  }

  public void setAdGroupIncId(long aAdGroupIncId) {
    adGroupIncId = aAdGroupIncId;
  }

  public void setCampaignId(String aCampaignId) {
    campaignId = aCampaignId;
  }

  public void setLandingUrl(String aLandingUrl) {
    landingUrl = aLandingUrl;
  }

  public void setBid(double aBid) {
    bid = aBid;
  }

  public void setTargeting(AdGroupTargeting aTargeting) {
    targeting = aTargeting;
  }

  /**
   * The value reaches setEndTimeMillis, so it is read as milliseconds.
   */
  public void setEndTime(long aEndTime) {
    endTime = aEndTime;
  }

  /**
   * The value reaches setStartTimeMillis, so it is read as milliseconds.
   */
  public void setStartTime(long aStartTime) {
    startTime = aStartTime;
  }

  public void setContentPreferences(Set<Integer> aContentPreferences) {
    contentPreferences = aContentPreferences;
  }

  public void setAdvertiserId(String aAdvertiserId) {
    advertiserId = aAdvertiserId;
  }

  public void setGoalId(int aGoalId) {
    goalId = aGoalId;
  }

  public void setFeedbackEnabled(boolean aIsFeedbackEnabled) {
    isFeedbackEnabled = aIsFeedbackEnabled;
  }

  public void setManagedAdgroup(boolean aIsManagedAdgroup) {
    isManagedAdgroup = aIsManagedAdgroup;
  }

  public void setGoalName(String aGoalName) {
    goalName = aGoalName;
  }

  /**
   * Stores the caller's list itself. Changes the caller makes to it before the next createAdGroup
   * are seen by that call.
   */
  public void setSupplyConstraints(ArrayList<String> aSupplyConstraints) {
    supplyConstraints = aSupplyConstraints;
  }

  public void setDeliveryGuaranteed(boolean aIsDeliveryGuaranteed) {
    isDeliveryGuaranteed = aIsDeliveryGuaranteed;
  }

  public void setMarketPlace(AdGroup.MarketPlace aMarketPlace) {
    marketPlace = aMarketPlace;
  }

  /**
   * Accepts null, which createAdGroup passes straight to setTargetCPA.
   */
  public void setTargetCPA(Double aTargetCPA) {
    targetCPA = aTargetCPA;
  }

  public void setIsdynamicPriced(Boolean aIsdynamicPriced) {
    isdynamicPriced = aIsdynamicPriced;
  }

  public void setApplySlack(boolean aApplySlack) {
    applySlack = aApplySlack;
  }

  public void setCampaignIncId(long aCampaignIncId) {
    campaignIncId = aCampaignIncId;
  }

  public void setStatus(boolean aStatus) {
    status = aStatus;
  }

  public void setFinalLandingUrl(String aFinalLandingUrl) {
    finalLandingUrl = aFinalLandingUrl;
  }

  public void setAsyncMode(boolean aIsAsyncMode) {
    isAsyncMode = aIsAsyncMode;
  }

  public void setAppId(String aAppId) {
    appId = aAppId;
  }

  public void setDownloadCappingType(int aDownloadCappingType) {
    downloadCappingType = aDownloadCappingType;
  }

  public void setLatencyOptimized(boolean aIsLatencyOptimized) {
    isLatencyOptimized = aIsLatencyOptimized;
  }

  public void setNetBidDiscount(double aNetBidDiscount) {
    netBidDiscount = aNetBidDiscount;
  }

}
