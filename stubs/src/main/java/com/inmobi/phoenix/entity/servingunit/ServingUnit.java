package com.inmobi.phoenix.entity.servingunit;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the Phoenix framework's ServingUnit entity (in-house, served by no registry): the ad slot an ad is
 * served in. Its builder keeps the values the workers read.
 */
@Getter
public class ServingUnit {
  private final int slotWidth;
  private final int slotHeight;
  private final String fontSize;
  private final int padding;

  public ServingUnit(final Builder builder) {
    slotWidth = builder.slotWidth;
    slotHeight = builder.slotHeight;
    fontSize = builder.fontSize;
    padding = builder.padding;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Setter
  public static class Builder {
    private int slotWidth;
    private int slotHeight;
    private String fontSize;
    private int padding;

    public void setId(final Integer id) { }
    public void setAdType(final String adType) { }
    public void setMinimal(final boolean minimal) { }
  }
}
