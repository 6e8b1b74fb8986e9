/*
 * Exercises HostExample's full worker chain with the default configuration file. Most tests build
 * a task from a few option overrides, run it, and check what the workers left on the first
 * selected ad or on the task. The host and its formatter are static, created once in @BeforeClass,
 * and the keys come from that formatter. The DNS test inits a repository from a temporary JSON
 * file. The key-version test inits its own ClickUrlV3Maker from an altered configuration, and
 * missingSettingFailsInit expects the constructor to throw.
 */
package com.inmobi.adserve.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.inmobi.adserve.adoutput.ClickUrlV3Maker;
import com.inmobi.adserve.adoutput.UnifiedFormatter;
import com.inmobi.adserve.adoutput.repository.DnsExceptionRepository;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.metricmanager.MetricEvent;
import com.inmobi.phoenix.exception.InitializationException;
import com.inmobi.phoenix.repository.security.CryptoHashGenerator;
import com.inmobi.phoenix.terminationcodes.TerminationCode;
import com.inmobi.phoenix.util.metricmanager.MetricManagerUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The host jobs, through the workers as the host example joins them; one host per JVM, as the formatter allows. */
public class HostExampleTest {
  /**
   * JUnit gives each test a fresh directory and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static HostExample host;
  private static UnifiedFormatter keys;

  @BeforeClass
  public static void initHost() throws Exception {
    host = new HostExample(HostExample.configuration(HostExample.options()));
    keys = host.getUnifiedFormatter();
  }

  static Task run(final String... args) {
    // Options are applied over DEFAULTS, so each test names only what differs.
    final Task task = host.newTask(HostExample.options(args));
    host.run(task);
    return task;
  }

  @SuppressWarnings("unchecked")
  static RuntimeAdInfo ad(final Task task) {
    // This reads the first ad; a task run with noFill=true would make get(0) throw
    // IndexOutOfBoundsException.
    return ((List<RuntimeAdInfo>) task.getGarbage(keys.getSelectedAdsKey())).get(0);
  }

  @Test
  public void signsClickAndBeaconUrlsOnTheCountrysHost() {
    final RuntimeAdInfo ad = ad(run("country=164"));
    final String clickUrl = (String) ad.getAdInfo(keys.getClickUrlKey());
    final String beaconUrl = (String) ad.getAdInfo(keys.getBeaconUrlOutputKey());

    // Country 164 selects its own click and beacon hosts. The fixed path segments before the uid
    // map are the same for both.
    assertTrue(clickUrl, clickUrl.startsWith("http://c.cn.adserve.example/c.asm/B/t/3f/25/xj/4k/1/u/0/0/1/x/"));
    assertTrue(beaconUrl, beaconUrl.startsWith("http://b.cn.adserve.example/c.asm/B/t/3f/25/xj/4k/1/u/0/0/1/x/"));
    // The signed part runs from after the c.asm prefix up to the last slash; the final segment is
    // its signature.
    final String signed = clickUrl.substring("http://c.cn.adserve.example/c.asm".length(), clickUrl.lastIndexOf('/'));
    assertTrue(signed, signed.endsWith("/impressionId/i360/0/-1/1/0/x/1/nw/3"));
    // Recomputing the signature over the signed part must reproduce the last segment exactly.
    assertEquals(clickUrl, "http://c.cn.adserve.example/c.asm" + signed + "/"
        + new CryptoHashGenerator("example-click-secret-v3").sign(signed));
    // The only impression tracker is the beacon URL with "?m=18" appended.
    assertEquals(Collections.singletonList(beaconUrl + "?m=18"),
        ad.getAdInfo(host.key("ClickUrlV3Maker", "impressionTrackerUrlListKey")));
  }

  @Test
  public void processesLandingAndTrackingUrls() {
    final Task task = run("finalLanding=https://play.google.com/store/apps/details?id=com.x",
        "landing=http://t.appsdt.com/track?c=1", "clickTrackers=http://ct.example/1 http://ct.example/2",
        "uid.O1=0123456789abcdef0123456789abcdef", "ua=Mozilla/5.0 (X11)");
    final RuntimeAdInfo ad = ad(task);

    assertEquals("https://play.google.com/store/apps/details?id=com.x",
        ad.getAdInfo(keys.getProcessedFinalLandingUrlKey()));
    // The final landing URL is URL-encoded and appended to the landing page as the fu parameter.
    assertEquals("http://t.appsdt.com/track?c=1&fu=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.x",
        ad.getAdInfo(keys.getProcessedLandingPageKey()));
    assertEquals(Arrays.asList("http://ct.example/1", "http://ct.example/2"),
        ad.getAdInfo(keys.getProcessedClickTrackingUrlListKey()));
    // The single O1 value is sent raw under UID, O1 and UDID.
    assertEquals(ImmutableMap.of("UID", "0123456789abcdef0123456789abcdef", "O1", "0123456789abcdef0123456789abcdef",
        "UDID", "0123456789abcdef0123456789abcdef"),
        task.getGarbage(host.key("AdservePrepareUrlBuilder", "urlBuilderUidMapKey")));
    // The user agent is form-encoded: spaces become +, and the slash and parentheses are
    // percent-encoded.
    assertEquals("Mozilla%2F5.0+%28X11%29", task.getGarbage(host.key("AdservePrepareUrlBuilder", "urlBuilderUserAgentKey")));
  }

  @Test
  public void bannerUrlGetsTheUdidAndTheUserAgent() {
    final Task task = run("type=BANNER_URL", "content=BANNER", "value=http://r.example/b.png?u=$UDID&ua=$USER_AGENT",
        "uid.O1=android-1", "ua=Mozilla/5.0 (X11)");
    // $UDID takes the O1 value and $USER_AGENT takes the same encoded user agent as the URL
    // builder.
    assertEquals("http://r.example/b.png?u=android-1&ua=Mozilla%2F5.0+%28X11%29",
        ad(task).getAdInfo(host.key("AdCopyCreator", "bannerURLKey")));
  }

  @Test
  public void loadsDnsExceptionsFromTheFileItsSettingNames() throws Exception {
    final File file = folder.newFile("dns.json");
    // A single entry with cid 1: lookups by that id return its three prefixes, and any other id
    // returns null.
    Files.write("[{\"cid\": 1, \"click-url-prefix\": \"http://c1\", \"beacon-url-prefix\": \"http://b1\","
        + " \"banner-url-prefix\": \"http://r1/\"}]", file, Charsets.UTF_8);
    final DnsExceptionRepository repository = new DnsExceptionRepository();
    repository.init(Logger.getLogger(getClass()), new MapConfiguration(ImmutableMap.of("fileLocation", file.getPath())),
        "dns");

    assertEquals("http://c1", repository.getFromClickMap(1));
    assertEquals("http://b1", repository.getFromBeaconMap(1));
    assertEquals("http://r1/", repository.getFromBannerMap(1));
    assertNull(repository.getFromClickMap(2));
    assertTrue(repository.getLastUpdateTime() > 0);
  }

  @Test
  public void formatsTheResponseForTheRequestedFormat() {
    final Task task = run("format=xml");

    assertEquals(200, task.getGarbage(keys.getResponseCodeKey()));
    assertEquals("application/xml", task.getGarbage(keys.getOutputContentTypeKey()));
    // The body is decoded as UTF-8, matching its XML declaration.
    final String body = new String((byte[]) task.getGarbage(keys.getOutputBytesKey()), Charsets.UTF_8);
    assertTrue(body, body.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AdResponse><Ads number=\"1\">"
        + "<Ad type=\"rm\" actionName=\"web\" width=\"320\" height=\"50\"><![CDATA["));
    assertTrue(body, body.contains(">Get the samsung s4 deal</a>"));
  }

  private static String md5(final String value) {
    return DigestUtils.md5Hex(value);
  }

  /** The uid map segment of the click url, decoded; "x" when none was sent. */
  private static Object uidMap(final String... args) {
    final String clickUrl = (String) ad(run(args)).getAdInfo(keys.getClickUrlKey());
    // Splitting on "/" gives "http:", "", host, "c.asm", then path segments. In the default click
    // URL, index 15 is the "x" after 1/u/0/0/1.
    final String encoded = clickUrl.split("/")[15];
    // The segment uses a URL-safe alphabet, so -, _ and ~ are mapped back to +, / and = before
    // Base64 decoding and JSON parsing.
    return "x".equals(encoded) ? encoded : new Gson().fromJson(new String(Base64.decodeBase64(
        encoded.replace('-', '+').replace('_', '/').replace('~', '=')), Charsets.UTF_8), Map.class);
  }

  @Test
  public void uidMapSendsThePriorityUidHashingAllButUnhashableAndHashedValues() {
    final String ida = "0123456789abcdef0123456789abcdef";
    // The 32-hex-digit IDA is sent as is, both as IDA and as UID. O1 is sent as its MD5 under O1
    // and UDID, UM5 stays raw, and u-id-s is left out.
    assertEquals(ImmutableMap.of("UID", ida, "IDA", ida, "O1", md5("android-1"), "UDID", md5("android-1"),
        "UM5", "raw"), uidMap("uid.IDA=" + ida, "uid.O1=android-1", "uid.UM5=raw", "uid.u-id-s=secret"));
    // Without uid options, the segment stays "x".
    assertEquals("x", uidMap());
    // The lowercase key uid.ida is still recognised, and its non-hex value is sent as its MD5.
    assertEquals(md5("ida-1"), ((Map<?, ?>) uidMap("uid.ida=ida-1")).get("UID"));
  }

  @Test
  public void supplyConstraintsPickTheUid() {
    // Constraint o1 makes O1 the UID even though IDA is sent; u-id picks the raw UM5, and ida
    // picks the hashed IDA.
    assertEquals(md5("android-1"), ((Map<?, ?>) uidMap("uid.IDA=ida-1", "uid.O1=android-1",
        "supplyConstraints=o1")).get("UID"));
    assertEquals("raw", ((Map<?, ?>) uidMap("uid.IDA=ida-1", "uid.UM5=raw", "supplyConstraints=u-id")).get("UID"));
    assertEquals(md5("ida-1"), ((Map<?, ?>) uidMap("uid.IDA=ida-1", "uid.UM5=raw", "supplyConstraints=ida"))
        .get("UID"));
  }

  @Test
  public void tooLongUidMapIsDegradedToTheChosenUidOrDropped() {
    // A 700-character UM5 makes the map too long, so only UID and IDA remain. When UM5 is the only
    // uid, the map is dropped and the segment becomes "x".
    final String longUid = Strings.repeat("u", 700);
    assertEquals(ImmutableMap.of("UID", md5("ida-1"), "IDA", md5("ida-1")),
        uidMap("uid.IDA=ida-1", "uid.UM5=" + longUid));
    assertEquals("x", uidMap("uid.UM5=" + longUid));
  }

  @Test
  public void endPointCountryClicksGoToTheEndPointHost() {
    // For country 9999999 the click URL moves to the end-point host, while the beacon keeps the
    // default b host.
    final RuntimeAdInfo ad = ad(run("country=9999999"));
    assertTrue(((String) ad.getAdInfo(keys.getClickUrlKey())).startsWith("http://ep.adserve.example/c.asm/B/t/"));
    assertTrue(((String) ad.getAdInfo(keys.getBeaconUrlOutputKey())).startsWith("http://b.adserve.example/c.asm/B/"));
  }

  @Test
  public void testModeHeaderSignsWithTheTestKeyVersion() {
    // Test mode and test request change the signed path's flags and its final key-version segment.
    final String clickUrl = (String) ad(run("testMode=true", "testRequest=true")).getAdInfo(keys.getClickUrlKey());
    final String signed = clickUrl.substring(0, clickUrl.lastIndexOf('/'));
    assertTrue(signed, signed.endsWith("/-1/1/1/x/1/nw/4"));
    // The signature must match one computed with the test key version's secret.
    assertEquals(new CryptoHashGenerator("example-test-secret-v4").sign(
        signed.substring("http://c.adserve.example/c.asm".length())), clickUrl.substring(signed.length() + 1));
  }

  @Test
  public void unknownKeyVersionTerminatesTheRequest() throws Exception {
    // Key version 7 passes init here; the failure only appears when work runs.
    final Configuration config = HostExample.configuration(HostExample.options(
        "Worker.ClickUrlV3Maker.clickURLHashingSecretKeyVersion=7"));
    final ClickUrlV3Maker clickUrlV3Maker = new ClickUrlV3Maker();
    clickUrlV3Maker.init(Logger.getLogger(getClass()), config.subset("Worker.ClickUrlV3Maker"), "ClickUrlV3Maker",
        HostExample.repositories(config));
    // The task comes from the shared host, so only this worker's configuration differs from the
    // other tests.
    final Task task = host.newTask(HostExample.options());
    clickUrlV3Maker.work(task);

    // The worker records the reason and a metric under the literal keys "terminationReasons" and
    // "metricEvents", and sets no click URL on the ad.
    assertEquals(Collections.singletonList(TerminationCode.INCRRE), task.getGarbage("terminationReasons"));
    assertEquals(Collections.singletonList(new MetricEvent(
        MetricManagerUtility.MetricReason.ClickUrlV3Maker_INCRRE.ordinal())), task.getGarbage("metricEvents"));
    assertNull(ad(task).getAdInfo(keys.getClickUrlKey()));
  }

  @Test(expected = InitializationException.class)
  public void missingSettingFailsInit() throws Exception {
    // The empty value removes clickURLPrefix from the configuration, and the constructor
    // propagates the worker's InitializationException.
    new HostExample(HostExample.configuration(HostExample.options("Worker.ClickUrlV3Maker.clickURLPrefix=")));
  }

  @Test
  public void withoutFinalUrlTheLandingPageComesFirst() {
    // Without a final landing URL, the landing page is used unchanged, with no fu parameter, and
    // the click trackers pass through as given.
    final RuntimeAdInfo ad = ad(run("landing=http://shop.example/l", "clickTrackers=http://ct.example/1"));
    assertNull(ad.getAdInfo(keys.getProcessedFinalLandingUrlKey()));
    assertEquals("http://shop.example/l", ad.getAdInfo(keys.getProcessedLandingPageKey()));
    assertEquals(Collections.singletonList("http://ct.example/1"),
        ad.getAdInfo(keys.getProcessedClickTrackingUrlListKey()));
  }
}
