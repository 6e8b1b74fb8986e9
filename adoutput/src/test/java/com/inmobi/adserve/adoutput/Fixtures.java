/*
 * Builds the shared objects that the formatter tests use. A single UnifiedFormatter is initialised
 * once from unified_formatter.properties, and its key getters name every value these helpers put
 * on a Task or RuntimeAdInfo. The helpers fill in what the formatter reads. task() fills the
 * handset, site, requested format, ad code settings, SDK version and selected ads. ad() fills the
 * creative, ad group, copy, click and beacon URLs, impression id, namespace and placement. Tests
 * build ads first and pass them to task(), then wrap either object with accessorized() for the
 * adapter classes.
 */
package com.inmobi.adserve.adoutput;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedAdImpl;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTaskImpl;
import com.inmobi.adserve.adoutput.log.ThreadLocalLogger;
import com.inmobi.adserve.types.Category;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.adgroup.AdGroupTargeting;
import com.inmobi.phoenix.entity.advertisement.Ad;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeProperty;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.handset.Handset;
import com.inmobi.phoenix.entity.servingunit.ServingUnit;
import com.inmobi.phoenix.entity.site.Site;
import com.inmobi.phoenix.logging.DebugLogger;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * Test fixtures: the one UnifiedFormatter a JVM can have (its configuration is a singleton), whose key names the
 * tasks and ads built here use, and a text ad with the values the workers before the formatter put on it.
 */
public final class Fixtures {
  /**
   * Runs when Fixtures is first loaded. If formatter() throws, class initialisation fails with
   * ExceptionInInitializerError, and any later use of Fixtures in that JVM fails as well.
   */
  public static final UnifiedFormatter FORMATTER = formatter();

  private Fixtures() {
  }

  private static UnifiedFormatter formatter() {
    // The logger is installed before init so that anything logged during initialisation has a
    // logger to use.
    ThreadLocalLogger.set(new DebugLogger(false));
    final UnifiedFormatter formatter = new UnifiedFormatter();
    try {
      // The null last argument and the "UnifiedFormatter" name are passed to init as they stand.
      // The properties file must be on the test classpath.
      formatter.init(Logger.getLogger(Fixtures.class), new PropertiesConfiguration("unified_formatter.properties"),
          "UnifiedFormatter", null);
    } catch (Exception e) {
      // Any checked init failure is rethrown unchecked, because a static field initialiser cannot
      // declare checked exceptions.
      throw new IllegalStateException(e);
    }
    return formatter;
  }

  public static Task task(final String requestedFormat, final RuntimeAdInfo... ads) {
    // A fresh DebugLogger is installed on every call, so each test's task has a logger even when
    // the formatter was initialised earlier.
    ThreadLocalLogger.set(new DebugLogger(false));
    // A dynamic proxy stands in for the servlet request, and every method on it returns null. A
    // request method with a primitive return type would therefore throw NullPointerException if
    // the formatter called it.
    final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Fixtures.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, arguments) -> null);
    final Task task = new Task(request, null, 100, 1.0f, false, false);
    task.putGarbage(FORMATTER.getHandsetKey(), new Handset(1, "samsung", "s4", 1, 3, 4.4, false, true));
    task.putGarbage(FORMATTER.getSiteObjectKey(), new Site.Builder().setId(123L).setAllowBanner(1).build());
    task.putGarbage(FORMATTER.getRequestedFormatKey(), requestedFormat);
    task.putGarbage(FORMATTER.getAdCodeRequestKey(), "NON-JS");
    task.putGarbage(FORMATTER.getAdCodeLanguageKey(), "SPECS");
    task.putGarbage(FORMATTER.getAdCodeTypeKey(), "basic");
    task.putGarbage(FORMATTER.getSdkVersionKey(), "i360");
    task.putGarbage(FORMATTER.isAppendBluekaiUrlKey(), false);
    task.putGarbage(FORMATTER.getIsApiKey(), false);
    task.putGarbage(FORMATTER.getRequestIdKey(), "request-1");
    // The varargs array is copied into an ArrayList, so the selected-ads list can be changed
    // (Arrays.asList alone is fixed-size). When no ads are passed, the list is empty, and the
    // formatter treats this as a no-fill request.
    task.putGarbage(FORMATTER.getSelectedAdsKey(), new ArrayList<>(Arrays.asList(ads)));
    return task;
  }

  public static RuntimeAdInfo textAd(final String text) {
    // The same text is used as both the creative's value and the ad copy.
    return ad(CreativeType.TEXT, CreativeContentType.TEXT, text, text);
  }

  public static RuntimeAdInfo ad(final CreativeType type, final CreativeContentType contentType, final Object value,
                          final String adCopy) {
    // Every ad gets id 5, the CPC marketplace and the tile image URL. The rich-text test looks for
    // that tile URL in its output.
    final RuntimeAdInfo ad = new RuntimeAdInfo(new Ad(5L, 1, "ad", "name", type, "advertiser",
        "http://tile.example/t.png", false, 0, "campaign", "group", Category.PERFORMANCE, "http://shop.example/",
        "active", false, false, Collections.<CreativeEntity>emptyList(), AdGroup.MarketPlace.CPC));
    final ServingUnit.Builder servingUnit = ServingUnit.newBuilder();
    // The 320x50 slot matches the creative's 320x50 size set just below.
    servingUnit.setSlotWidth(320);
    servingUnit.setSlotHeight(50);
    servingUnit.setFontSize("12");
    ad.setSelectedServingUnit(new ServingUnit(servingUnit));
    ad.setAdInfo(FORMATTER.getCreativeEntityKey(), new CreativeEntity(7L, type, contentType, value,
        "http://shop.example/", Collections.<CreativeProperty>emptyList(), Collections.<CreativeProperty>emptyList(),
        320, 50, "{}", "inmobi", null));
    // Passing null leaves the ad group with no final landing URL.
    ad.setAdInfo(FORMATTER.getAdGroupKey(), adGroup(new AdGroup.Builder(), null));
    ad.setAdInfo(FORMATTER.getAdCopyKey(), adCopy);
    ad.setAdInfo(FORMATTER.getClickUrlKey(), "http://c.example/c.asm/1");
    ad.setAdInfo(FORMATTER.getBeaconUrlOutputKey(), "http://c.example/c.asm/0");
    ad.setAdInfo(FORMATTER.getProcessedLandingPageKey(), "http://shop.example/");
    ad.setAdInfo(FORMATTER.getImpressionIdKey(), "imp-1");
    ad.setAdInfo(FORMATTER.getNamespaceKey(), "im_1_");
    ad.setAdInfo(FORMATTER.getAdInfoCTAKey(), "web");
    ad.setAdInfo(FORMATTER.getPlacementKey(), "page");
    ad.setAdInfo(FORMATTER.getIsBoltAcceptedKey(), true);
    ad.setAdInfo(FORMATTER.getMetricsEnabledKey(), false);
    return ad;
  }

  /**
   * Fills the id and targeting on a builder the caller supplies. This lets tests set flags first,
   * such as the rule-matched ones, and still get a complete ad group. finalLandingUrl may be null.
   */
  public static AdGroup adGroup(final AdGroup.Builder builder, final String finalLandingUrl) {
    builder.setAdGroupId("group");
    builder.setTargeting(new AdGroupTargeting("web", 1));
    builder.setFinalLandingUrl(finalLandingUrl);
    return builder.build();
  }

  public static AccessorizedTask accessorized(final Task task) {
    // FORMATTER fills both of the adapter's remaining arguments.
    return new AccessorizedTaskImpl(task, FORMATTER, FORMATTER);
  }

  public static AccessorizedAd accessorized(final RuntimeAdInfo ad) {
    return new AccessorizedAdImpl(ad, FORMATTER);
  }

  @SuppressWarnings("unchecked")
  public static List<RuntimeAdInfo> ads(final Task task) {
    // Returns the same ArrayList that task() stored, so any change to it is seen by the task.
    return (List<RuntimeAdInfo>) task.getGarbage(FORMATTER.getSelectedAdsKey());
  }
}
