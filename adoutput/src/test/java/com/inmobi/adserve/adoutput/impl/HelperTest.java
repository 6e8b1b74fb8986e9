/*
 * Checks the Helper singleton's string utilities: SDK version comparison, adding URL parameters,
 * market and IAT URL tests, and the JSON built for bolt clicks. It also covers CDATA wrapping,
 * whitespace trimming, the APPG client JSON, the JSAC and native ad payloads, and JSON-path reads
 * from a creative context.
 */
package com.inmobi.adserve.adoutput.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.inmobi.adserve.adoutput.Fixtures;
import com.inmobi.adserve.adoutput.entity.CreativeContext;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Test;

public class HelperTest {
  private final Helper tool = Helper.getInstance();

  {
    // Building a task first makes sure the shared formatter is initialised and a logger is
    // installed.
    Fixtures.task("html");
  }

  @Test
  public void sdkVersionComparesTheNumberAfterThePlatformLetter() {
    // The platform letter is dropped and the rest compared as a number. "a1000" passes because
    // 1000 ≥ 370, although the string "1000" sorts before "370".
    assertTrue(tool.sdkGreaterOrEquals("a370", "370"));
    assertTrue(tool.sdkGreaterOrEquals("i450", "370"));
    assertFalse(tool.sdkGreaterOrEquals("i369", "370"));
    assertFalse(tool.sdkGreaterOrEquals("a4", "370"));
    assertTrue(tool.sdkGreaterOrEquals("a1000", "370"));
    // A version with no number after the letter, or a null version, compares as false rather than
    // throwing.
    assertFalse(tool.sdkGreaterOrEquals("abc", "370"));
    assertFalse(tool.sdkGreaterOrEquals(null, "370"));
  }

  @Test
  public void urlParamsAreAppendedToTheQuery() {
    // New parameters are joined with & when a query exists, and with ? when there is none.
    assertEquals("http://c.example/c?x=1&at=1&am=0", tool.addUrlParams("http://c.example/c?x=1", "at=1&am=0"));
    assertEquals("http://c.example/c?at=1", tool.addUrlParams("http://c.example/c", "at=1"));
    // Existing percent-escapes are kept as they are, and the new parameter goes before the #top
    // fragment.
    assertEquals("http://t.appsdt.com/a%2Fb?r=a%26b&fu=http%3A%2F%2Fs.example%2F&at=1#top",
        tool.addUrlParams("http://t.appsdt.com/a%2Fb?r=a%26b&fu=http%3A%2F%2Fs.example%2F#top", "at=1"));
    // A URL that cannot be parsed (here it contains a space) is returned unchanged.
    assertEquals("http://bad url", tool.addUrlParams("http://bad url", "at=1"));
  }

  @Test
  public void marketAndIatUrls() {
    assertTrue(tool.isMarketUrl("market://details?id=x"));
    // Both the market: scheme and a Play Store details URL count as market URLs.
    assertTrue(tool.isMarketUrl("https://play.google.com/store/apps/details?id=x"));
    assertFalse(tool.isMarketUrl("http://shop.example/"));
    assertTrue(tool.isIAT("http://t.appsdt.com/t?c=1"));
    // A host that only begins with appsdt.com does not count as IAT; t.appsdt.com does.
    assertFalse(tool.isIAT("http://appsdt.com.evil.example/t"));
    assertFalse(tool.isIAT(null));
  }

  /**
   * Builds a non-web, SDK, HTTP-not-web context with fixed URLs. Only the latency flag, the
   * hidden-web-view flag and the landing URL vary between tests.
   */
  private DecoratorContext.Builder bolt(final boolean latencyOptimised, final boolean hiddenWebView,
                                        final String landingUrl) {
    final DecoratorContext.Builder context = DecoratorContext.newBuilder();
    context.setNs("im_1_");
    context.setIsWeb(false);
    context.setClickServerUrl("http://c.example/c?a=1");
    context.setInMobiSdk(true);
    context.setHttpNotWeb(true);
    context.setLatencyOptimised(latencyOptimised);
    context.setHiddenWebView(hiddenWebView);
    context.setLandingUrl(landingUrl);
    context.setFinalLandingUrl("http://shop.example/");
    context.setBeaconUrl("http://b.example/0");
    return context.setClickTrackingUrlList(Collections.singletonList("http://ct.example/1"));
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> boltJson(final DecoratorContext.Builder context) {
    return new Gson().fromJson(tool.boltJson(context.build()), Map.class);
  }

  @Test
  public void syncBoltOpensTheClickUrlSecuredOnTheHttpsClickAuthority() {
    final Map<String, Object> json = boltJson(bolt(false, false, "http://t.appsdt.com/t?c=1"));
    // In sync mode, lp is the click server URL with at=1&am=6 added. lps is the same path and
    // query on the https cs.adserve.example host.
    assertEquals("http://c.example/c?a=1&at=1&am=6", json.get("lp"));
    assertEquals("https://cs.adserve.example/c?a=1&at=1&am=6", json.get("lps"));
    assertEquals(Collections.singletonList("http://ct.example/1"), json.get("ct"));
    assertEquals("http://b.example/0", json.get("bcu"));
  }

  @Test
  public void asyncBoltOpensTheFinalUrlAndTracksTheClick() {
    final Map<String, Object> json = boltJson(bolt(true, false, "http://t.appsdt.com/t?c=1"));
    // In async mode, lp is the final landing URL and lps is the https redirect to it.
    assertEquals("http://shop.example/", json.get("lp"));
    assertEquals("https://c.adserve.example/redirect?url=http://shop.example/", json.get("lps"));
    // The tracking list keeps the given tracker first. Then comes the IAT landing URL with
    // at=1&am=0&sa=1&act=1, then the click URL with at=1&am=0.
    assertEquals(Arrays.asList("http://ct.example/1", "http://t.appsdt.com/t?c=1&at=1&am=0&sa=1&act=1",
        "http://c.example/c?a=1&at=1&am=0"), json.get("ct"));

    final List<?> hidden = (List<?>) boltJson(bolt(true, true, "http://t.appsdt.com/t?c=1")).get("ct");
    // A hidden web view changes only the act value on the IAT tracker, from 1 to 0.
    assertEquals(Arrays.asList("http://ct.example/1", "http://t.appsdt.com/t?c=1&at=1&am=0&sa=1&act=0",
        "http://c.example/c?a=1&at=1&am=0"), hidden);
    final List<?> hiddenNoIat = (List<?>) boltJson(bolt(true, true, "http://shop.example/l")).get("ct");
    // When the landing URL is not IAT, it is left out, and the click URL carries am=7 instead of
    // am=0.
    assertEquals(Arrays.asList("http://ct.example/1", "http://c.example/c?a=1&at=1&am=7"), hiddenNoIat);
  }

  @Test
  public void cdataAndTrim() {
    // Each "]]>" in the input is split across two CDATA sections, because the sequence would
    // otherwise close the section early.
    assertEquals("<![CDATA[a]]]]><![CDATA[>b]]>", tool.cdata("a]]>b"));
    // Leading and trailing whitespace is removed, and each run of spaces, tabs and newlines inside
    // becomes a single space.
    assertEquals("a b c", Helper.trim("  a \n\t b c "));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void appgDecoratesTheClientJson() {
    // The client JSON's own fields are kept, and the tracking, click, impression and beacon fields
    // are added next to them.
    final Map<String, Object> json = new Gson().fromJson(tool.appg("{\"title\":\"t\"}",
        Collections.singletonList("http://ct.example/1"), " <img/> ", "http://l.example/", "http://b.example/0"),
        Map.class);
    assertEquals("t", json.get("title"));
    // Each click-tracking URL becomes a hidden 1x0 iframe.
    assertEquals("<iframe src=\"http://ct.example/1\" width=\"1\" height=\"0\" seamless=\"seamless\""
        + " style=\"display:none;\"/>", json.get("clickTrackerCode"));
    assertEquals("http://l.example/", json.get("clickUrl"));
    assertEquals("<img/>", json.get("impressionTrackerCode"));
    assertEquals("http://b.example/0", json.get("beaconUrl"));
    // Input that is not JSON gives an empty string rather than an exception.
    assertEquals("", tool.appg("not json", null, "", "http://l.example/", null));
  }

  @Test
  public void jsacAndNativePayloads() {
    assertEquals(ImmutableMap.of("topic", "showAdInParent", "ad",
        ImmutableMap.of("html", "<b>ad</b>", "width", 320.0, "height", 50.0)),
        new Gson().fromJson(StringEscapeUtils.unescapeJavaScript(tool.forJsac("<b>ad</b>", 320, 50)), Map.class));

    final CreativeContext.Builder creative = CreativeContext.newBuilder();
    creative.setAdId36("5");
    creative.setAdImpressionId("imp-1");
    creative.setPadding(0);
    creative.setWidth(320);
    creative.setHeight(50);
    creative.setNs("im_1_");
    creative.setPrefix("<script>p</script>");
    creative.setSuffix("<script>s</script>");
    creative.setJsonObject(ImmutableMap.of("title", "T", "rating", 4));
    final CreativeContext context = creative.build();
    final Map<?, ?> nativeAd = new Gson().fromJson(tool.nativeAd(context, "<b>pub</b>"), Map.class);
    // The publisher markup is sent Base64-encoded, and contextCode is the prefix followed directly
    // by the suffix.
    assertEquals("<b>pub</b>", new String(Base64.decodeBase64((String) nativeAd.get("pubContent")), Charsets.UTF_8));
    assertEquals("<script>p</script><script>s</script>", nativeAd.get("contextCode"));
    assertEquals("im_1_", nativeAd.get("namespace"));
    assertEquals("T", tool.jpathStr(context, "$.title"));
    // jpathStr returns the value only when it is a string. The numeric rating gives null.
    assertNull(tool.jpathStr(context, "$.rating"));
  }
}
