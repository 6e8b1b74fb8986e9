package com.inmobi.adserve.entity;

import lombok.Getter;

/**
 * Stand-in for the in-house geo entity GeoCity (served by no registry); keeps the name the workers read.
 */
public class GeoCity {
  @Getter
  private final String name;

  public GeoCity(final int id, final String name, final int stateId, final int countryId, final int latitude,
                 final int longitude) {
    this.name = name;
  }
}
