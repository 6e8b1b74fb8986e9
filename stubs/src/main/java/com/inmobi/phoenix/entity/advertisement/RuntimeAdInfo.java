package com.inmobi.phoenix.entity.advertisement;

import com.inmobi.phoenix.entity.servingunit.ServingUnit;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the Phoenix framework's RuntimeAdInfo (in-house, served by no registry): an ad selected for the
 * request, with the named values ("ad info") and ranks the workers attach to it.
 */
@Getter
@Setter
public class RuntimeAdInfo {
  private final Ad advertisement;
  private ServingUnit selectedServingUnit;
  private Integer tierInfo;
  private int rtaId;
  @Getter(lombok.AccessLevel.NONE)
  private final Map<String, Object> adInfo = new HashMap<>();
  @Getter(lombok.AccessLevel.NONE)
  private final Map<String, Double> ranks = new HashMap<>();

  public RuntimeAdInfo(final Ad advertisement) {
    this.advertisement = advertisement;
  }

  public Object getAdInfo(final String key) {
    return adInfo.get(key);
  }

  public void setAdInfo(final String key, final Object value) {
    adInfo.put(key, value);
  }

  public Double getRank(final String key) {
    return ranks.get(key);
  }

  public void setRank(final String key, final Double rank) {
    ranks.put(key, rank);
  }
}
