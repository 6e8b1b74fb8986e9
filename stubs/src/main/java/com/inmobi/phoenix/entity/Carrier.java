package com.inmobi.phoenix.entity;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's Carrier entity (in-house, served by no registry): the request's carrier.
 */
@Getter
@RequiredArgsConstructor
public class Carrier {
  private final int carrierId;
  private final String countryCode;
  private final int countryId;

  public String getCountryIdBase36() {
    return Integer.toString(countryId, 36);
  }

  public String getCarrierIdBase36() {
    return Integer.toString(carrierId, 36);
  }
}
