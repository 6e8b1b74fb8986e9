package com.inmobi.phoenix.entity.adgroup;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's AdGroupCustomFlags entity (in-house, served by no registry).
 */
@Getter
@RequiredArgsConstructor
public class AdGroupCustomFlags {
  private final boolean httpNotWeb;
}
