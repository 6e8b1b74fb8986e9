package com.inmobi.geoservice.thrift.dto;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the in-house geo service's thrift GeoTargetingResponse (served by no registry): where the user is.
 */
@Data
public class GeoTargetingResponse {
  private double mappedLatitude;
  private double mappedLongitude;
  private List<Integer> geoZipIds;
  private List<Integer> geoCityIds;
  private List<Integer> geoStateIds;
}
