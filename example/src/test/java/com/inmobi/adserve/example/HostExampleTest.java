package com.inmobi.adserve.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.inmobi.adserve.adoutput.UnifiedFormatter;
import com.inmobi.adserve.adoutput.repository.DnsExceptionRepository;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.repository.security.CryptoHashGenerator;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The host jobs, through the workers as the host example joins them; one host per JVM, as the formatter allows. */
public class HostExampleTest {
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
    final Task task = host.newTask(HostExample.options(args));
    host.run(task);
    return task;
  }

  @SuppressWarnings("unchecked")
  static RuntimeAdInfo ad(final Task task) {
    return ((List<RuntimeAdInfo>) task.getGarbage(keys.getSelectedAdsKey())).get(0);
  }

  @Test
  public void signsClickAndBeaconUrlsOnTheCountrysHost() {
    final RuntimeAdInfo ad = ad(run("country=164"));
    final String clickUrl = (String) ad.getAdInfo(keys.getClickUrlKey());
    final String beaconUrl = (String) ad.getAdInfo(keys.getBeaconUrlOutputKey());

    assertTrue(clickUrl, clickUrl.startsWith("http://c.cn.adserve.example/c.asm/B/t/3f/25/xj/4k/1/u/0/0/1/x/"));
    assertTrue(beaconUrl, beaconUrl.startsWith("http://b.cn.adserve.example/c.asm/B/t/3f/25/xj/4k/1/u/0/0/1/x/"));
    final String signed = clickUrl.substring("http://c.cn.adserve.example/c.asm".length(), clickUrl.lastIndexOf('/'));
    assertTrue(signed, signed.endsWith("/impressionId/i360/0/-1/1/0/x/1/nw/3"));
    assertEquals(clickUrl, "http://c.cn.adserve.example/c.asm" + signed + "/"
        + new CryptoHashGenerator("example-click-secret-v3").sign(signed));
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
    assertEquals("http://t.appsdt.com/track?c=1&fu=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.x",
        ad.getAdInfo(keys.getProcessedLandingPageKey()));
    assertEquals(Arrays.asList("http://ct.example/1", "http://ct.example/2"),
        ad.getAdInfo(keys.getProcessedClickTrackingUrlListKey()));
    assertEquals(ImmutableMap.of("UID", "0123456789abcdef0123456789abcdef", "O1", "0123456789abcdef0123456789abcdef",
        "UDID", "0123456789abcdef0123456789abcdef"),
        task.getGarbage(host.key("AdservePrepareUrlBuilder", "urlBuilderUidMapKey")));
    assertEquals("Mozilla%2F5.0+%28X11%29", task.getGarbage(host.key("AdservePrepareUrlBuilder", "urlBuilderUserAgentKey")));
  }

  @Test
  public void loadsDnsExceptionsFromTheFileItsSettingNames() throws Exception {
    final File file = folder.newFile("dns.json");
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
    final String body = new String((byte[]) task.getGarbage(keys.getOutputBytesKey()), Charsets.UTF_8);
    assertTrue(body, body.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AdResponse><Ads number=\"1\">"
        + "<Ad type=\"rm\" actionName=\"web\" width=\"320\" height=\"50\"><![CDATA["));
    assertTrue(body, body.contains(">Get the samsung s4 deal</a>"));
  }
}
