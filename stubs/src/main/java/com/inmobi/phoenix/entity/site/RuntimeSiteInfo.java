package com.inmobi.phoenix.entity.site;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's RuntimeSiteInfo (in-house, served by no registry): the requesting site and
 * whether it came through real-time bidding.
 */
@Getter
@RequiredArgsConstructor
public class RuntimeSiteInfo {
  private final Site site;
  private final boolean rtbSite;
}
