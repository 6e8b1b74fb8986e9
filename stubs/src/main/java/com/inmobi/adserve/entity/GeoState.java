package com.inmobi.adserve.entity;

import lombok.Getter;

/**
 * Stand-in for the in-house geo entity GeoState (served by no registry); keeps the name the workers read.
 */
public class GeoState {
  @Getter
  private final String name;

  public GeoState(final int id, final String name, final int countryId, final int regionId) {
    this.name = name;
  }
}
