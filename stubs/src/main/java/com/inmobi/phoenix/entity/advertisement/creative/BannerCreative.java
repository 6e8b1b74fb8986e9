package com.inmobi.phoenix.entity.advertisement.creative;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's BannerCreative (in-house, served by no registry): the image url of a banner.
 */
@Getter
@RequiredArgsConstructor
public class BannerCreative {
  private final String url;
  private final String altText;
}
