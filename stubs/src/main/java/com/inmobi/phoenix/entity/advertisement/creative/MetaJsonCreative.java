package com.inmobi.phoenix.entity.advertisement.creative;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's MetaJsonCreative (in-house, served by no registry): the json of a meta ad.
 */
@Getter
@RequiredArgsConstructor
public class MetaJsonCreative {
  private final String json;
}
