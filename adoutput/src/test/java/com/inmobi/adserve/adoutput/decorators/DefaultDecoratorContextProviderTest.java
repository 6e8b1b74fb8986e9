/*
 * Checks the flags DefaultDecoratorContextProvider sets on a DecoratorContext. Inputs are the ad
 * group's rule flags, its final landing URL, the task's experiment ids, the requested format and
 * the handset. Each flag is enabled by particular experiment ids, and only under the rule
 * condition tied to that id.
 */
package com.inmobi.adserve.adoutput.decorators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.inmobi.adserve.adoutput.Fixtures;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.handset.Handset;

import java.util.Arrays;

import org.junit.Test;

public class DefaultDecoratorContextProviderTest {

  /**
   * Builds a fixture ad and task with the given ad group and experiment ids, and asks a new
   * provider for the context. Passing no ids stores an empty list.
   */
  private static DecoratorContext context(final String format, final AdGroup.Builder adGroup,
                                          final String finalLandingUrl, final Integer... experimentIds) {
    final RuntimeAdInfo ad = Fixtures.textAd("text");
    ad.setAdInfo(Fixtures.FORMATTER.getAdGroupKey(), Fixtures.adGroup(adGroup, finalLandingUrl));
    final Task task = Fixtures.task(format, ad);
    task.putGarbage(Fixtures.FORMATTER.getExperimentIdsKey(), Arrays.asList(experimentIds));
    return new DefaultDecoratorContextProvider().getDecoratorContext(Fixtures.accessorized(task),
        Fixtures.accessorized(ad));
  }

  /**
   * Sets both the IMAI and bolt rule-matched flags, so one builder serves the async and latency
   * tests.
   */
  private static AdGroup.Builder ruleMatched() {
    final AdGroup.Builder builder = new AdGroup.Builder();
    builder.setImaiRuleMatched(true);
    builder.setBoltRuleMatched(true);
    return builder;
  }

  @Test
  public void imaiExperimentsAllowAsyncOnTheirRule() {
    // A matched rule alone is not enough; an experiment id is also required.
    assertFalse(context("html", ruleMatched(), null).isAsyncEnabled());
    assertTrue(context("html", ruleMatched(), null, 2003).isAsyncEnabled());
    assertFalse(context("html", new AdGroup.Builder(), null, 2003).isAsyncEnabled());
    // the no-rule experiment asks for a promote-app objective with a final url instead
    assertTrue(context("html", new AdGroup.Builder(), "http://shop.example/", 2505).isAsyncEnabled());
    assertFalse(context("html", ruleMatched(), null, 2505).isAsyncEnabled());
  }

  @Test
  public void boltExperimentsAllowLatencyOptimisationOnTheirRule() {
    // Id 2003 turns on async only. It does not give latency optimisation.
    assertFalse(context("html", ruleMatched(), null, 2003).isLatencyOptimised());
    assertTrue(context("html", ruleMatched(), null, 1004).isLatencyOptimised());
    assertFalse(context("html", new AdGroup.Builder(), null, 1004).isLatencyOptimised());
    // Id 1509 follows the same pattern as 2505: an unmatched rule plus a final landing URL.
    assertTrue(context("html", new AdGroup.Builder(), "http://shop.example/", 1509).isLatencyOptimised());
    assertFalse(context("html", ruleMatched(), null, 1509).isLatencyOptimised());
  }

  @Test
  public void nativeRequestIsAsyncLatencyOptimisedAndHidden() {
    // The format is upper case here, yet it still counts as native.
    final DecoratorContext context = context("NATIVE", new AdGroup.Builder(), null);
    assertTrue(context.isAsyncEnabled());
    assertTrue(context.isLatencyOptimised());
    assertTrue(context.isHiddenWebView());
    // The same empty ad group with html does not hide the web view, so the native format alone
    // sets that flag.
    assertFalse(context("html", new AdGroup.Builder(), null).isHiddenWebView());
  }

  @Test
  public void compiledBoltExperimentAndMraidUrlOfTheHandsetsOs() {
    // Id 1100 turns on compiled bolt without any rule or final URL.
    assertTrue(context("html", new AdGroup.Builder(), null, 1100).isCompiledBolt());
    final DecoratorContext android = context("html", new AdGroup.Builder(), null);
    assertFalse(android.isCompiledBolt());
    // The fixture's Samsung handset gets the Android MRAID URL and no store kit.
    assertEquals("http://i.cdn.example/imai/android/mraid.js", android.getImaiBaseUrl());
    assertFalse(android.isUseSkStore());
  }

  @Test
  public void iosSixOrLaterUsesTheStoreKit() {
    final RuntimeAdInfo ad = Fixtures.textAd("text");
    final Task task = Fixtures.task("html", ad);
    // An Apple handset whose OS version is 6.0 is the case checked here.
    task.putGarbage(Fixtures.FORMATTER.getHandsetKey(), new Handset(1, "apple", "iphone", 1, 5, 6.0, false, true));
    final DecoratorContext context = new DefaultDecoratorContextProvider().getDecoratorContext(
        Fixtures.accessorized(task), Fixtures.accessorized(ad));
    assertTrue(context.isUseSkStore());
    assertEquals("http://i.cdn.example/imai/ios/mraid.js", context.getImaiBaseUrl());
  }
}
