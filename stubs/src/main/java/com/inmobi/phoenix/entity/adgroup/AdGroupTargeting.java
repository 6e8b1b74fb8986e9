package com.inmobi.phoenix.entity.adgroup;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's AdGroupTargeting entity (in-house, served by no registry).
 */
@Getter
@RequiredArgsConstructor
public class AdGroupTargeting {
  private final String cta;
  private final int objectiveId;
}
