/*
 * Holds one creative to render: its entity, landing, beacon and click URLs, several flags and a
 * marketplace, all kept in final fields set once by the constructor. An AdCreative is passed with
 * an AdRequest to AdMaker.makeAd. equals, hashCode and toString each cover the same nine fields in
 * the same order, and canEqual keeps equality symmetric when a subclass narrows it.
 */
package com.inmobi.adserve.creativetool.api;

import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;

import java.beans.ConstructorProperties;

public class AdCreative {
  private final CreativeEntity creativeEntity;
  private final String finalLandingUrl;
  private final String beaconUrl;
  private final String clickUrl;
  private final boolean isApk;
  private final boolean isAsyncEnabled;
  private final boolean isLatencyOptimized;
  private final AdGroup.MarketPlace marketPlace;
  private final boolean isBoltAccepted;

  @ConstructorProperties({"creativeEntity", "finalLandingUrl", "beaconUrl", "clickUrl", "isApk",
      "isAsyncEnabled", "isLatencyOptimized", "marketPlace", "isBoltAccepted"})
  public AdCreative(final CreativeEntity creativeEntity,
                    final String finalLandingUrl,
                    final String beaconUrl,
                    final String clickUrl,
                    final boolean isApk,
                    final boolean isAsyncEnabled,
                    final boolean isLatencyOptimized,
                    final AdGroup.MarketPlace marketPlace,
                    final boolean isBoltAccepted) {
    this.creativeEntity = creativeEntity;
    this.finalLandingUrl = finalLandingUrl;
    this.beaconUrl = beaconUrl;
    this.clickUrl = clickUrl;
    this.isApk = isApk;
    this.isAsyncEnabled = isAsyncEnabled;
    this.isLatencyOptimized = isLatencyOptimized;
    this.marketPlace = marketPlace;
    this.isBoltAccepted = isBoltAccepted;
  }

  public CreativeEntity getCreativeEntity() {
    return creativeEntity;
  }

  public String getFinalLandingUrl() {
    return finalLandingUrl;
  }

  public String getBeaconUrl() {
    return beaconUrl;
  }

  public String getClickUrl() {
    return clickUrl;
  }

  public boolean isApk() {
    return isApk;
  }

  public boolean isAsyncEnabled() {
    return isAsyncEnabled;
  }

  public boolean isLatencyOptimized() {
    return isLatencyOptimized;
  }

  public AdGroup.MarketPlace getMarketPlace() {
    return marketPlace;
  }

  public boolean isBoltAccepted() {
    return isBoltAccepted;
  }

  /**
   * Compares field by field and returns false at the first mismatch. It also asks the other
   * object's canEqual, so a subclass that rejects plain AdCreative instances cannot be equal to
   * one from either side.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof AdCreative)) {
      return false;
    }
    AdCreative other = (AdCreative) o;
    if (!other.canEqual(this)) {
      return false;
    }
    Object thisCreativeEntity = getCreativeEntity();
    Object otherCreativeEntity = other.getCreativeEntity();
    // A null field matches only another null field; otherwise the check uses the field's own
    // equals.
    if (thisCreativeEntity == null ? otherCreativeEntity != null : !thisCreativeEntity.equals(otherCreativeEntity)) {
      return false;
    }
    Object thisFinalLandingUrl = getFinalLandingUrl();
    Object otherFinalLandingUrl = other.getFinalLandingUrl();
    if (thisFinalLandingUrl == null ? otherFinalLandingUrl != null
        : !thisFinalLandingUrl.equals(otherFinalLandingUrl)) {
      return false;
    }
    Object thisBeaconUrl = getBeaconUrl();
    Object otherBeaconUrl = other.getBeaconUrl();
    if (thisBeaconUrl == null ? otherBeaconUrl != null : !thisBeaconUrl.equals(otherBeaconUrl)) {
      return false;
    }
    Object thisClickUrl = getClickUrl();
    Object otherClickUrl = other.getClickUrl();
    if (thisClickUrl == null ? otherClickUrl != null : !thisClickUrl.equals(otherClickUrl)) {
      return false;
    }
    if (isApk() != other.isApk()) {
      return false;
    }
    if (isAsyncEnabled() != other.isAsyncEnabled()) {
      return false;
    }
    if (isLatencyOptimized() != other.isLatencyOptimized()) {
      return false;
    }
    Object thisMarketPlace = getMarketPlace();
    Object otherMarketPlace = other.getMarketPlace();
    if (thisMarketPlace == null ? otherMarketPlace != null : !thisMarketPlace.equals(otherMarketPlace)) {
      return false;
    }
    if (isBoltAccepted() != other.isBoltAccepted()) {
      return false;
    }
    return true;
  }

  /**
   * equals calls this on the other object. A subclass that adds state can override it to return
   * false for plain AdCreative instances and keep equality symmetric.
   */
  public boolean canEqual(Object other) {
    return other instanceof AdCreative;
  }

  /**
   * Starts at 1 and, for each field in equals order, multiplies by 31 and adds that field's hash.
   * Null references add 0, and booleans add 1231 for true or 1237 for false, matching
   * Boolean.hashCode. For example, a null creativeEntity gives 1*31+0 = 31 at the first step.
   * Overflow wraps silently under int arithmetic.
   */
  @Override
  public int hashCode() {
    int result = 1;
    Object creativeEntityValue = getCreativeEntity();
    result = result * 31 + (creativeEntityValue == null ? 0 : creativeEntityValue.hashCode());
    Object finalLandingUrlValue = getFinalLandingUrl();
    result = result * 31 + (finalLandingUrlValue == null ? 0 : finalLandingUrlValue.hashCode());
    Object beaconUrlValue = getBeaconUrl();
    result = result * 31 + (beaconUrlValue == null ? 0 : beaconUrlValue.hashCode());
    Object clickUrlValue = getClickUrl();
    result = result * 31 + (clickUrlValue == null ? 0 : clickUrlValue.hashCode());
    result = result * 31 + (isApk() ? 1231 : 1237);
    result = result * 31 + (isAsyncEnabled() ? 1231 : 1237);
    result = result * 31 + (isLatencyOptimized() ? 1231 : 1237);
    Object marketPlaceValue = getMarketPlace();
    result = result * 31 + (marketPlaceValue == null ? 0 : marketPlaceValue.hashCode());
    result = result * 31 + (isBoltAccepted() ? 1231 : 1237);
    return result;
  }

  /**
   * Concatenates every field, so null references print as "null", and creativeEntity and
   * marketPlace appear through their own toString.
   */
  @Override
  public String toString() {
    return "AdCreative(creativeEntity=" + getCreativeEntity() + ", finalLandingUrl=" + getFinalLandingUrl()
        + ", beaconUrl=" + getBeaconUrl() + ", clickUrl=" + getClickUrl() + ", isApk=" + isApk()
        + ", isAsyncEnabled=" + isAsyncEnabled() + ", isLatencyOptimized=" + isLatencyOptimized()
        + ", marketPlace=" + getMarketPlace() + ", isBoltAccepted=" + isBoltAccepted() + ")";
  }
}
