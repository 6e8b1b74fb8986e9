package com.inmobi.phoenix.entity.advertisement.creative;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's RichMediaSproutCreative (in-house, served by no registry): the script url of a Sprout rich-media ad.
 */
@Getter
@RequiredArgsConstructor
public class RichMediaSproutCreative {
  private final String url;
  private final String externalId;
}
