package com.inmobi.phoenix.entity.advertisement.creative;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's AdTagCreative (in-house, served by no registry): a third-party ad tag.
 */
@Getter
@RequiredArgsConstructor
public class AdTagCreative {
  private final String code;
  private final boolean firesBeaconUrl;
  private final boolean firesTpit;
}
