package com.inmobi.adserve.adoutput.repository;

import com.inmobi.phoenix.batteries.data.StatsMaintainingFileRepositoryDelegate;
import com.inmobi.phoenix.batteries.data.stats.RepositoryStats;
import com.inmobi.phoenix.data.Repository;
import com.inmobi.phoenix.data.RepositoryManager;
import com.inmobi.phoenix.data.RepositoryQuery;
import com.inmobi.phoenix.exception.InitializationException;
import com.inmobi.phoenix.exception.RepositoryException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feature implementation for reading the list of DNS exceptions from a file
 * and storing it in maps for the feature to use.
 * 
 */
public class DnsExceptionRepository implements Repository, RepositoryManager,
    StatsMaintainingFileRepositoryDelegate.Builder {
  /**
   * A property key to use for initializing the file location.
   */
  private static final String FILE_LOC_KEY = "fileLocation";
  /** 
   * A file repository delegate to keep the DNS exception file reader ready
   */
  private StatsMaintainingFileRepositoryDelegate fileReaderDelegate;
  /** 
   * A logger to log debug statements
   */
  private Logger logger;
  /** 
   * A name to help identify data instance and location
   */
  private String instanceName;
  /** 
   * Maps for storing DNS exceptions from the file
   */
  private volatile Map<Integer, String> clickUrlPrefixMap = new HashMap<Integer, String>();
  /**
   * A refresh replaces all three maps with new instances. The getters read them without taking
   * rwLock and rely on volatile to see the maps swapped in.
   */
  private volatile Map<Integer, String> beaconUrlPrefixMap = new HashMap<Integer, String>();
  private volatile Map<Integer, String> bannerUrlPrefixMap = new HashMap<Integer, String>();
  /**
   * Entries whose cid equals this value are skipped and never reach any of the three maps.
   */
  private static final int ENDPOINT = 9999999;
  /**
   * Only build takes this lock, as a writer, around the swap of the three maps.
   */
  private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

  /**
   * Failure to start the file reader is rethrown as InitializationException, so the repository
   * never starts half set up.
   */
  @Override
  public void init(final Logger logger, final Configuration config, final String instanceName) 
      throws InitializationException {
    this.instanceName = instanceName;
    this.logger = logger;
    fileReaderDelegate = new StatsMaintainingFileRepositoryDelegate(FILE_LOC_KEY, logger, 
        config, instanceName, this);
    try {
      fileReaderDelegate.start();
    } catch (RepositoryException repoException) {
      throw new InitializationException(
          "Failed to start file reader for DnsExceptionRepository", repoException);
    }
  }

  /**
   * Reads the whole file as one JSON array of objects, each with cid, click-url-prefix,
   * beacon-url-prefix and banner-url-prefix. A missing key makes get throw JSONException, which
   * abandons the whole refresh. A cid that is not an integer value fails the cast with
   * ClassCastException, which is not caught here.
   */
  @Override
  public void build(final FileInputStream inputStream) throws IOException, RepositoryException {
    logger.info("Beginning refresh of DnsExceptionRepository...");
    Map<Integer, String> clickUrlPrefixMap = new HashMap<Integer, String>();
    Map<Integer, String> beaconUrlPrefixMap = new HashMap<Integer, String>();
    Map<Integer, String> bannerUrlPrefixMap = new HashMap<Integer, String>();
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    String line = null;
    StringBuilder dnsExceptionList = new StringBuilder();
    // Lines are trimmed and joined with no separator, so a line break inside a JSON string
    // disappears, along with the spaces at the ends of each line.
    while ((line = bufferedReader.readLine()) != null) {
      try {
        dnsExceptionList.append(line.trim());
      } catch (Exception e) {
        logger.error("Unable to parse the following line : " + line);
      }
    }

    if (null != dnsExceptionList) {
      try {
        // An empty file gives an empty string, which JSONArray rejects, so the previous maps stay
        // in use.
        JSONArray jsonArray = new JSONArray(dnsExceptionList.toString());
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          Integer country = (Integer) json.get("cid");
          String clickUrlPrefix = (String) json.get("click-url-prefix");
          String beaconUrlPrefix = (String) json.get("beacon-url-prefix");
          String bannerUrlPrefix = (String) json.get("banner-url-prefix");
          // An entry with a blank click prefix is dropped from all three maps. Beacon and banner
          // prefixes are stored as given, even if blank. A repeated cid keeps the last entry.
          if (null != country && !country.equals(ENDPOINT)) {
            if (!StringUtils.isBlank(clickUrlPrefix)) {
              clickUrlPrefixMap.put(country, clickUrlPrefix);
              beaconUrlPrefixMap.put(country, beaconUrlPrefix);
              bannerUrlPrefixMap.put(country, bannerUrlPrefix);
            }
          }
        }
        // All three maps are swapped together, so that one refresh publishes one consistent set.
        rwLock.writeLock().lock();
        try {
          this.clickUrlPrefixMap = clickUrlPrefixMap;
          this.bannerUrlPrefixMap = bannerUrlPrefixMap;
          this.beaconUrlPrefixMap = beaconUrlPrefixMap;
        } finally {
          rwLock.writeLock().unlock();
        }
      } catch (JSONException jsex) {
        logger.error("Something is wrong with the dns exception list JSON");
      }
    }
    inputStream.close();
  }

  @Override
  public String getInstanceName() {
    return instanceName;
  }
  
  @Override
  public void destroy() {
    logger.debug("No-OP");
  }

  @Override
  public Repository getRepository() {
    return this;
  }

  @Override
  public long getLastUpdateTime() {
    return getStats().getLastUpdateTime();
  }

  @Override
  public boolean isQueryTypeSupported(final Class<? extends RepositoryQuery> queryType) 
      throws RepositoryException {
    // No query types are supported. Callers read the prefixes through the getFrom methods instead.
    return false;
  }

  @Override
  public void prepare(final Class<? extends RepositoryQuery> queryType) 
      throws InitializationException, RepositoryException {
    logger.debug("No need of preparation.");
  }
  
  /**
   * Method to fetch the country specific url prefix from the Click map
   * 
   * @param countryId
   *              country id
   * @return click url prefix
   */
  public String getFromClickMap(final int countryId) {
    // Null for a country that is absent from the file or had a blank click prefix.
    return clickUrlPrefixMap.get(countryId);
  }
  
  /**
   * Method to fetch the country specific url prefix from the Beacon map
   * 
   * @param countryId
   *              country id
   * @return beacon url prefix
   */
  public String getFromBeaconMap(final int countryId) {
    return beaconUrlPrefixMap.get(countryId);
  }
  
  /**
   * Method to fetch the country specific url prefix from the Banner map
   * 
   * @param countryId
   *              country id
   * @return banner url prefix
   */
  public String getFromBannerMap(final int countryId) {
    return bannerUrlPrefixMap.get(countryId);
  }

  @Override
  public RepositoryStats getStats() {
    return fileReaderDelegate.getStats();
  }

}
