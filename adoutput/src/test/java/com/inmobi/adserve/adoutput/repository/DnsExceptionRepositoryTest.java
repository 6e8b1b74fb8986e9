/*
 * Checks how DnsExceptionRepository loads a JSON array of per-country click, beacon and banner URL
 * prefixes from the file named by fileLocation. The tests cover which entries are left out of the
 * lookup maps, how bad JSON is handled, and the init failure when the file is missing.
 */
package com.inmobi.adserve.adoutput.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.inmobi.phoenix.exception.InitializationException;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DnsExceptionRepositoryTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes the JSON to a fresh file in the rule's temporary folder, which is deleted after each
   * test.
   */
  private File file(final String json) throws Exception {
    final File file = folder.newFile();
    Files.write(json, file, Charsets.UTF_8);
    return file;
  }

  /**
   * init reads the file path from the fileLocation configuration key.
   */
  private DnsExceptionRepository load(final File file) throws Exception {
    final DnsExceptionRepository repository = new DnsExceptionRepository();
    repository.init(Logger.getLogger(getClass()), new MapConfiguration(ImmutableMap.of("fileLocation", file.getPath())),
        "dns");
    return repository;
  }

  /**
   * Every entry gets the same beacon and banner prefixes, so only the country id and click prefix
   * vary between tests.
   */
  private static String entry(final int countryId, final String clickUrlPrefix) {
    return "{\"cid\": " + countryId + ", \"click-url-prefix\": \"" + clickUrlPrefix
        + "\", \"beacon-url-prefix\": \"http://b\", \"banner-url-prefix\": \"http://r/\"}";
  }

  @Test
  public void skipsTheEndPointAndBlankClickPrefixes() throws Exception {
    final DnsExceptionRepository repository = load(file("[" + entry(1, "http://c1") + ", " + entry(2, " ") + ", "
        + entry(9999999, "http://ep") + "]"));
    assertEquals("http://c1", repository.getFromClickMap(1));
    // A blank click prefix (one space) drops the whole entry, so all three maps miss country 2.
    assertNull(repository.getFromClickMap(2));
    assertNull(repository.getFromBeaconMap(2));
    assertNull(repository.getFromBannerMap(2));
    // The entry with country id 9999999 is skipped as well, even though its click prefix is set.
    assertNull(repository.getFromClickMap(9999999));
  }

  @Test
  public void badJsonKeepsWhatWasLoaded() throws Exception {
    final DnsExceptionRepository repository = load(file("[" + entry(1, "http://c1") + "]"));
    // Rebuilding from a truncated array does not clear the maps, so country 1's earlier prefix is
    // still returned.
    repository.build(new FileInputStream(file("[{\"cid\": 1, \"click-url-prefix\": ")));
    assertEquals("http://c1", repository.getFromClickMap(1));
    // A file that is not JSON at all still loads without throwing, and leaves the maps empty.
    assertNull(load(file("not json")).getFromClickMap(1));
  }

  @Test(expected = InitializationException.class)
  public void missingFileFailsInit() throws Exception {
    // Loading a file that does not exist throws InitializationException.
    load(new File(folder.getRoot(), "absent.json"));
  }
}
