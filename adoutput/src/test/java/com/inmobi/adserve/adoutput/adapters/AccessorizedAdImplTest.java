/*
 * Checks how AccessorizedAdImpl.isHttpNotWeb decides. A processed final landing URL counts by its
 * scheme: http is true, https and market are false. Without one, an http IAT landing page counts
 * as false, while https or a non-IAT http page counts as true. An ad group's APK flag, when
 * present, overrides both.
 */
package com.inmobi.adserve.adoutput.adapters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.inmobi.adserve.adoutput.Fixtures;
import com.inmobi.phoenix.entity.adgroup.AdGroupCustomFlags;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;

import org.junit.Test;

public class AccessorizedAdImplTest {

  /**
   * A null apkFlag leaves the ad with no custom flags at all, rather than a false flag.
   */
  private static boolean httpNotWeb(final String finalLandingUrl, final String landingPage, final Boolean apkFlag) {
    final RuntimeAdInfo ad = Fixtures.textAd("text");
    Fixtures.task("html", ad);
    ad.setAdInfo(Fixtures.FORMATTER.getProcessedFinalLandingUrlKey(), finalLandingUrl);
    ad.setAdInfo(Fixtures.FORMATTER.getProcessedLandingPageKey(), landingPage);
    if (apkFlag != null) {
      ad.setAdInfo(Fixtures.FORMATTER.getAdGroupCustomFlagsKey(), new AdGroupCustomFlags(apkFlag));
    }
    return Fixtures.accessorized(ad).isHttpNotWeb();
  }

  @Test
  public void finalLandingUrlDecidesByItsHttpScheme() {
    // The final landing URL decides even when the landing page points elsewhere. Here an http
    // final URL gives true despite an https IAT landing page.
    assertTrue(httpNotWeb("http://shop.example/", "https://t.appsdt.com/t", null));
    assertFalse(httpNotWeb("https://shop.example/", "http://shop.example/", null));
    // A market: scheme is not http, so it gives false, and the null landing page is never
    // consulted.
    assertFalse(httpNotWeb("market://details?id=x", null, null));
  }

  @Test
  public void iatLandingPageCountsOnlyWhenNotHttp() {
    // An http landing page on the t.appsdt.com host is an IAT page and gives false. The same host
    // over https gives true.
    assertFalse(httpNotWeb(null, "http://t.appsdt.com/t?c=1", null));
    assertTrue(httpNotWeb(null, "https://t.appsdt.com/t?c=1", null));
    assertTrue(httpNotWeb(null, "http://shop.example/", null));
  }

  @Test
  public void apkFlagOfTheAdGroupWins() {
    // Both URLs are https, which would give false. The flag alone sets the result either way.
    assertTrue(httpNotWeb("https://shop.example/", "https://shop.example/", true));
    assertFalse(httpNotWeb("https://shop.example/", "https://shop.example/", false));
  }
}
