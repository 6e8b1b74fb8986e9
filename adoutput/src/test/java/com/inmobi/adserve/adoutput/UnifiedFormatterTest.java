/*
 * Runs the whole UnifiedFormatter on fixture tasks and checks the bytes it leaves under the output
 * key, plus the response code and headers. The tests cover which decorator is chosen for each
 * format, SDK version and bolt flag. They also cover the 400 no-ad answer on a formatting failure,
 * the empty-fill bodies, and how a service template or rich-text handset changes the markup.
 */
package com.inmobi.adserve.adoutput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.inmobi.adserve.adtemplate.entity.QualifiedTemplate;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeProperty;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.handset.Handset;
import com.inmobi.phoenix.entity.site.Site;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.velocity.app.Velocity;
import org.junit.Test;

public class UnifiedFormatterTest {
  /**
   * This is the one JVM-wide formatter from Fixtures, shared with every other test.
   */
  private static final UnifiedFormatter FORMATTER = Fixtures.FORMATTER;

  private static String format(final Task task) {
    FORMATTER.work(task);
    // work() returns nothing; the result is read from the task. A missing output gives null, which
    // is what the failure test checks.
    final byte[] output = (byte[]) task.getGarbage(FORMATTER.getOutputBytesKey());
    return output == null ? null : new String(output, Charsets.UTF_8);
  }

  /**
   * The task fixture sets SDK version "i360". The override is written after task() has run, so it
   * replaces that value.
   */
  private static String formatAd(final String requestedFormat, final String sdkVersion, final boolean boltAccepted) {
    final RuntimeAdInfo ad = Fixtures.textAd("Buy now");
    ad.setAdInfo(FORMATTER.getIsBoltAcceptedKey(), boltAccepted);
    final Task task = Fixtures.task(requestedFormat, ad);
    task.putGarbage(FORMATTER.getSdkVersionKey(), sdkVersion);
    return format(task);
  }

  private static String nativePubContent(final String sdkVersion) {
    // The native answer is JSON with an "ads" array. The first ad's pubContent is Base64 and is
    // decoded here as UTF-8.
    final List<?> ads = (List<?>) new Gson().fromJson(formatAd("native", sdkVersion, true), Map.class).get("ads");
    return new String(Base64.decodeBase64((String) ((Map<?, ?>) ads.get(0)).get("pubContent")), Charsets.UTF_8);
  }

  @Test
  public void decoratorsAreTriedJsonImaiBoltBasic() {
    // json is tried before the bolt decorator, so even a bolt-accepted ad gets no imBolt markup.
    final String json = formatAd("json", "i360", true);
    assertTrue(json, json.contains("Buy now") && !json.contains("imBolt"));
    assertTrue(formatAd("imai", "i360", true).contains("src=\"http://i.cdn.example/imai/android/mraid.js\""));
    // Native with SDK a370 gets the MRAID script. With a360 it falls back to bolt instead, as the
    // next assertion shows.
    assertTrue(nativePubContent("a370").contains("mraid.js"));
    final String nativeBolt = nativePubContent("a360");
    assertTrue(nativeBolt, nativeBolt.contains("imBolt") && !nativeBolt.contains("mraid.js"));
    assertTrue(formatAd("html", "i360", true).contains("onclick=\"handleClick()\""));
    final String basic = formatAd("html", "i360", false);
    assertTrue(basic, !basic.contains("imBolt") && basic.contains("href=\"https://cs.adserve.example/c.asm/1\""));
  }

  @Test
  public void formattingFailureAnswers400WithNoAdHeader() {
    final RuntimeAdInfo ad = Fixtures.textAd("Buy now");
    // Removing the placement and asking for sdk/advanced/java output makes the formatting step
    // fail.
    ad.setAdInfo(FORMATTER.getPlacementKey(), null);
    final Task task = Fixtures.task("sdk", ad);
    task.putGarbage(FORMATTER.getAdCodeTypeKey(), "advanced");
    task.putGarbage(FORMATTER.getAdCodeLanguageKey(), "java");

    assertNull(format(task));
    assertEquals(400, task.getGarbage(FORMATTER.getResponseCodeKey()));
    // The headers are read under the literal key "headers", not through a formatter key getter.
    assertEquals(ImmutableMap.of("X-MKHOJ-NOAD", "True"), task.getGarbage("headers"));
  }

  @Test
  public void noFillIsTheNoAdCommentOrNoContent() {
    final Task html = Fixtures.task("html");
    // An html request with no ads still answers 200, with the no-ad comment as the body.
    assertEquals("<!-- mKhoj: No advt for this position -->", format(html));
    assertEquals(200, html.getGarbage(FORMATTER.getResponseCodeKey()));
    final Task json = Fixtures.task("json");
    // A json request with no ads answers 204 with an empty body.
    assertEquals("", format(json));
    assertEquals(204, json.getGarbage(FORMATTER.getResponseCodeKey()));
  }

  @Test
  public void serviceTemplateOfTheAdReplacesItsContentTemplate() {
    // The ad's value is an image URL, so the banner template can render it as an img src.
    final RuntimeAdInfo ad = Fixtures.textAd("http://img.example/banner.png");
    ad.setAdInfo(FORMATTER.getQualifiedTemplateKey(),
        new QualifiedTemplate(Velocity.getTemplate("templates/ad/banner.vm"), "service-1"));
    final String body = format(Fixtures.task("html", ad));
    // "im-text" must be absent, which shows the text content template did not run.
    assertTrue(body, body.contains("<img src=\"http://img.example/banner.png\"") && !body.contains("im-text"));
  }

  @Test
  public void textAdsOnRichTextHandsetAndSiteGetARichTextScheme() {
    final RuntimeAdInfo ad = Fixtures.textAd("Buy now");
    final Task task = Fixtures.task("html", ad);
    // This handset differs from the fixture's only in its seventh argument, which is true here.
    // The site is also marked as an RTA site.
    task.putGarbage(FORMATTER.getHandsetKey(), new Handset(1, "samsung", "s4", 1, 3, 4.4, true, true));
    task.putGarbage(FORMATTER.getSiteObjectKey(), new Site.Builder().setId(123L).setAllowBanner(1).setIsRtaSite()
        .build());
    final String body = format(task);
    // The class names the ad's rtaId. The rtaId must also be below 4, so the test covers the range
    // of scheme ids as well as their presence.
    assertTrue(body, body.contains("im-rta im-rta-" + ad.getRtaId() + "\"") && ad.getRtaId() < 4);
    assertTrue(body, body.contains("<img src=\"http://tile.example/t.png\""));

    final RuntimeAdInfo plain = Fixtures.textAd("Buy now");
    // With the fixture's default handset and site, no RTA scheme is applied.
    assertFalse(format(Fixtures.task("html", plain)).contains("im-rta"));
  }

  @Test
  public void textAdWithoutHandsetOrCreativeSizeIsFormattedPlain() {
    final RuntimeAdInfo ad = Fixtures.textAd("Buy now");
    // The creative's width and height are null here, unlike the fixture's 320x50.
    ad.setAdInfo(FORMATTER.getCreativeEntityKey(), new CreativeEntity(7L, CreativeType.TEXT, CreativeContentType.TEXT,
        "Buy now", "http://shop.example/", Collections.<CreativeProperty>emptyList(),
        Collections.<CreativeProperty>emptyList(), null, null, "{}", "inmobi", null));
    final Task task = Fixtures.task("html", ad);
    task.putGarbage(FORMATTER.getHandsetKey(), null);
    final String body = format(task);
    // With neither the handset nor a creative size present, the ad is still formatted as the plain
    // text div and link.
    assertTrue(body, body.contains("<div class=\"im-ad im-text\">") && body.contains(">Buy now</a>"));
  }
}
