package com.inmobi.phoenix.entity.advertisement.creative;

/**
 * Stand-in for the Phoenix framework's CreativeContentType (in-house, served by no registry): what a creative holds.
 */
public enum CreativeContentType {
  TEXT, BANNER, SPROUT, HTML, JSON
}
