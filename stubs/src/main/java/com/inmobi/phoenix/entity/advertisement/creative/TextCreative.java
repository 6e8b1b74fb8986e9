package com.inmobi.phoenix.entity.advertisement.creative;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's TextCreative (in-house, served by no registry): the text of a text ad.
 */
@Getter
@RequiredArgsConstructor
public class TextCreative {
  private final String text;
}
