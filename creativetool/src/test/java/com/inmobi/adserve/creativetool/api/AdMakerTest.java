/*
 * Drives AdMakerFactory's ad maker end to end. A creative is wrapped into an AdCreative with fixed
 * landing, beacon and click URLs, rendered for an AdRequest, and the returned bytes are decoded
 * and searched for expected fragments. One factory, created in @BeforeClass, serves every test.
 * The geo test skips makeAd: it builds a RuntimeAdInfo with RunTimeAdProvider, puts it and a
 * GeoTargetingResponse into a Task, runs the third-party tag worker directly and reads the
 * replaced tag back from the ad.
 */
package com.inmobi.adserve.creativetool.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.inmobi.adserve.creativetool.helper.RunTimeAdProvider;
import com.inmobi.geoservice.thrift.dto.GeoTargetingResponse;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.advertisement.creative.AdTagCreative;
import com.inmobi.phoenix.entity.advertisement.creative.BannerCreative;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeProperty;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.advertisement.creative.TextCreative;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;

/** The creative tool's job and the ad copy and tag macro rules it rests on; one factory per JVM. */
public class AdMakerTest {
  /**
   * Static, so all tests share the single factory built before them.
   */
  private static AdMakerFactory factory;

  @BeforeClass
  public static void createFactory() throws Exception {
    factory = new AdMakerFactory();
  }

  private static AdCreative creative(final CreativeType type, final CreativeContentType contentType,
                                     final Object value, final CreativeProperty... trackingScripts) {
    // The empty list fills the click-tracker position, which is why the text test sees the
    // handleClick handler. The varargs fill the other property list, which the banner URL test
    // treats as tracking scripts. The 320x50 size matches the default request's 50 and 320, so the
    // slot macros give 320x50 whichever source they read.
    final CreativeEntity creativeEntity = new CreativeEntity(1L, type, contentType, value, "http://shop.example/deal",
        Collections.<CreativeProperty>emptyList(), Arrays.asList(trackingScripts), 320, 50, null, "inmobi", null);
    // The click URL holds "a=1&b=2" so the tag test can tell its raw, JS-escaped and HTML-escaped
    // forms apart.
    return new AdCreative(creativeEntity, "http://shop.example/deal", "http://b.example/0",
        "http://c.example/1?a=1&b=2", false, false, false, AdGroup.MarketPlace.CPC, false);
  }

  private static String makeAd(final AdRequest adRequest, final AdCreative adCreative) {
    // makeAd returns a whole HTTP response as bytes. They are decoded as UTF-8, the charset the
    // response's Content-Type header declares.
    return new String(factory.getAdMaker().makeAd(adRequest, adCreative), Charsets.UTF_8);
  }

  private static String makeAd(final AdCreative adCreative) {
    // The default request is HTML on Android, with the constructor's remaining arguments 15, 50,
    // 320, in the same order CreativeToolExample uses for slot size, height and width.
    return makeAd(new AdRequest(AdRequest.RequestFormat.HTML, AdRequest.Os.ANDROID, 15, 50, 320), adCreative);
  }

  @Test
  public void rendersTextCreativeIntoHttpResponse() {
    final String response = makeAd(creative(CreativeType.TEXT, CreativeContentType.TEXT,
        new TextCreative("Get the %man% %phn% deal")));

    assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
    assertTrue(response, response.contains("Content-Type: text/html; charset=UTF-8\r\n"));
    assertTrue(response, response.contains("onclick=\"handleClick()\"")); // no click trackers: bolt decorator
    // The %man% and %phn% macros are replaced by the handset's maker and model names.
    assertTrue(response, response.contains(">Get the samsung s4 deal</a>"));
  }

  @Test
  public void bannerImageStandsBehindTheCountrysBannerPrefix() {
    final AdCreative banner = creative(CreativeType.BANNER, CreativeContentType.BANNER,
        new BannerCreative("1234/b.png", "alt"));
    assertTrue(makeAd(banner).contains("<img src=\"http://r.i.cdn.example/FileData/1234/b.png\" alt=\"alt\""));
    final AdRequest korea = new AdRequest(AdRequest.RequestFormat.XHTML, AdRequest.Os.IOS, 15, 50, 320);
    // Country 220 switches the banner prefix to another host, while the default request gets the
    // default prefix. The image path is appended after FileData/ in both cases.
    korea.setCountryId(220);
    assertTrue(makeAd(korea, banner).contains("<img src=\"http://r.skr.edge.cdn.example/FileData/1234/b.png\""));
  }

  @Test
  public void bannerUrlMacrosAndTrackingScriptsAreReplaced() {
    final String response = makeAd(creative(CreativeType.BANNER_URL, CreativeContentType.BANNER,
        new BannerCreative("http://img.example/i?imp=$IMP_ID&slot=$ad_slot&loc=$USER_LOC", null),
        new CreativeProperty("<img src=\"http://t.example/p?eb=$EYEBLASTER_ID"),
        new CreativeProperty("&imp=$IMP_ID\"/>")));
    // Inside the attribute, & is written as &amp;. $IMP_ID becomes impressionId, $ad_slot becomes
    // 320x50 and $USER_LOC becomes 0.
    assertTrue(response, response.contains("<img src=\"http://img.example/i?imp=impressionId&amp;slot=320x50&amp;loc=0\""));
    // The two tracking-script properties are emitted back to back, so the img tag split across
    // them comes out whole. Its $EYEBLASTER_ID also takes the impression id.
    assertTrue(response, response.contains("<img src=\"http://t.example/p?eb=impressionId&imp=impressionId\"/>"));
  }

  @Test
  public void thirdPartyTagMacrosAreReplaced() {
    final String response = makeAd(creative(CreativeType.RICH_BANNER, CreativeContentType.HTML, new AdTagCreative(
        "<a href=\"$CLICK_URL\" data-js=\"$JS_ESC_CLICK_URL\" data-html=\"$HTML_ESC_CLICK_URL\">$SLOT_WIDTH"
            + "x$SLOT_HEIGHT $HANDSET_NAME/$HANDSET_TYPE/$SITE_ID_36/$SDK_VERSION_ID/$GEO_CC/$IMPRESSION_ID</a>",
        true, false)));
    // Three forms of the click URL appear: raw, JS-escaped with \/ for each slash, and
    // HTML-escaped with &amp;. The other macros give slot size, handset, site id, SDK version,
    // country code and impression id.
    assertTrue(response, response.contains("<a href=\"http://c.example/1?a=1&b=2\" data-js=\"http:\\/\\/c.example"
        + "\\/1?a=1&b=2\" data-html=\"http://c.example/1?a=1&amp;b=2\">320x50 samsung s4/connected_device/3f/i360/US"
        + "/impressionId</a>"));
    assertTrue(response, !response.contains("<img src=\"http://b.example/0\"")); // the tag fires the beacon itself
  }

  @Test
  public void thirdPartyTagGetsTheGeoOfTheRequest() throws Exception {
    // Latitude, longitude and zip are filled in both cases. City and state id 1 resolve to "city"
    // and "state"; city id 2 and a null state list leave both fields empty. The trailing $GEO_CC
    // comes out empty either way.
    assertEquals("12.5,77.25,560001,city,state,", tagWithGeo(Arrays.asList(1), Arrays.asList(1)));
    assertEquals("12.5,77.25,560001,,,", tagWithGeo(Arrays.asList(2), null));
  }

  private static String tagWithGeo(final List<Integer> cityIds, final List<Integer> stateIds) throws Exception {
    final AdCreative adCreative = creative(CreativeType.RICH_BANNER, CreativeContentType.HTML, new AdTagCreative(
        "$GEO_LAT,$GEO_LNG,$GEO_ZIP,$HTML_ESC_GEO_CITY,$JS_ESC_GEO_STATE,$GEO_CC", false, false));
    // The runtime ad is built with the factory's adInfo keys, so the worker finds the tag under
    // the key this method reads back at the end.
    final RuntimeAdInfo ad = RunTimeAdProvider.provide(adCreative,
        new AdRequest(AdRequest.RequestFormat.HTML, AdRequest.Os.ANDROID, 15, 50, 320), factory.getAdInfoKeys());
    final GeoTargetingResponse geo = new GeoTargetingResponse();
    geo.setMappedLatitude(12.5);
    geo.setMappedLongitude(77.25);
    geo.setGeoZipIds(Arrays.asList(560001));
    geo.setGeoCityIds(cityIds);
    geo.setGeoStateIds(stateIds);
    final Task task = new Task(null, null, 100, 1.0f, false, false);
    // The worker looks up the selected ads under the factory's task key; a singleton list gives it
    // exactly this one ad.
    task.putGarbage(factory.getTaskKeys().getSelectedAdsKey(), Collections.singletonList(ad));
    // The geo key is read from the module's own configuration file through a relative path, so the
    // test must run from the module directory.
    task.putGarbage(new PropertiesConfiguration("src/main/resources/configuration.properties")
        .getString("Worker.ThirdPartyAdTagsReplaceWorker.geoKey"), geo);
    factory.getThirdPartyAdTagsReplaceWorker().work(task);
    // The worker returns nothing; the replaced tag is stored on the ad under the third-party ad
    // tag key.
    return (String) ad.getAdInfo(factory.getAdInfoKeys().getThirdPartyAdTagKey());
  }
}
