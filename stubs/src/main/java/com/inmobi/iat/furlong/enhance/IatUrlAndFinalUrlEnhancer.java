package com.inmobi.iat.furlong.enhance;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stand-in for the in-house IAT library's IatUrlAndFinalUrlEnhancer (served by no registry): the IAT tracking url
 * gets the final url as its encoded "fu" parameter, to redirect to once it has tracked the click.
 */
public class IatUrlAndFinalUrlEnhancer {
  public EnhancedUrls enhanceIatUrlAndFinalUrl(final String iatUrl, final String finalUrl) {
    try {
      final String separator = iatUrl.contains("?") ? "&" : "?";
      return new EnhancedUrls(iatUrl + separator + "fu=" + URLEncoder.encode(finalUrl, "UTF-8"), finalUrl);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
