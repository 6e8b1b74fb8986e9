package com.inmobi.phoenix.entity.advertisement.creative;

/**
 * Stand-in for the Phoenix framework's CreativeType (in-house, served by no registry): the ad's format.
 */
public enum CreativeType {
  TEXT, BANNER, BANNER_URL, TWO_PIECE, RICH_BANNER, EXPANDABLE, INTERSTITIAL, META
}
