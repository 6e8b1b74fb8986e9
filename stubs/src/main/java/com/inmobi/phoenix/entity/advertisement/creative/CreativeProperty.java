package com.inmobi.phoenix.entity.advertisement.creative;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's CreativeProperty (in-house, served by no registry): a property of a creative, such as a tracker url or script.
 */
@Getter
@RequiredArgsConstructor
public class CreativeProperty {
  private final String value;
}
