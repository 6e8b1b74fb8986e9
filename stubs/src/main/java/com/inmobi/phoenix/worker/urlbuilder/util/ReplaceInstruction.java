package com.inmobi.phoenix.worker.urlbuilder.util;

import java.util.List;

/**
 * Stand-in for the Phoenix URL builder's ReplaceInstruction (in-house, served by no registry): the urls of one ad
 * whose macros the host's URL builder replaces. That builder is not had here, so the list comes back as prepared
 * and the values it would use for the replacement are not kept.
 */
public class ReplaceInstruction {
  private final List<String> urlList;
  private final Object owner;

  private ReplaceInstruction(final Builder builder) {
    this.urlList = builder.urlList;
    this.owner = builder.owner;
  }

  public Object getOwner() {
    return owner;
  }

  public List<String> getReplacedUrlList() {
    return urlList;
  }

  public static class Builder {
    private List<String> urlList;
    private Object owner;

    public Builder setUrlList(final List<String> urlList) {
      this.urlList = urlList;
      return this;
    }

    public Builder setOwner(final Object owner) {
      this.owner = owner;
      return this;
    }

    public Builder setAdIncId(final int adIncId) {
      return this;
    }

    public Builder setAdImpId(final String adImpId) {
      return this;
    }

    public Builder setBeaconUrl(final String beaconUrl) {
      return this;
    }

    public Builder setCta(final String cta) {
      return this;
    }

    public Builder setRoiGuidStatus(final boolean roiGuidStatus) {
      return this;
    }

    public Builder setRoiSiteStatus(final boolean roiSiteStatus) {
      return this;
    }

    public ReplaceInstruction build() {
      return new ReplaceInstruction(this);
    }
  }
}
