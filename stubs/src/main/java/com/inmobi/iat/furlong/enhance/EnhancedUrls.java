package com.inmobi.iat.furlong.enhance;

import lombok.Value;

/**
 * Stand-in for the in-house IAT library's EnhancedUrls (served by no registry).
 */
@Value
public class EnhancedUrls {
  String enhancedIatTrackingUrl;
  String enhancedFinalUrl;
}
