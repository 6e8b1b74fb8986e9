/*
 * Turns each ad selected for a request into its final ad copy (ad text, banner address or markup)
 * and stores it, with tracking code, back on that ad. init reads every key and placeholder string
 * from the configuration and looks up the DNS exception repository. work then runs once per task,
 * reading the handset, carrier, user and request values that the task holds under those keys. For
 * each ad, the ad format and creative content type pick a branch; the BANNER_URL branch delegates
 * to handleBannerUrl, which fills request-specific placeholders. Results go onto the ad through
 * setAdInfo under bannerURLKey, trackingCodesKey and adCopyKey, so init must finish before work is
 * called.
 */
package com.inmobi.adserve.adoutput;

import com.inmobi.adserve.adoutput.repository.DnsExceptionRepository;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.core.Worker;
import com.inmobi.phoenix.data.RepositoryLocator;
import com.inmobi.phoenix.entity.Carrier;
import com.inmobi.phoenix.entity.advertisement.Ad;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.advertisement.creative.AdTagCreative;
import com.inmobi.phoenix.entity.advertisement.creative.BannerCreative;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeProperty;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.advertisement.creative.RichMediaSproutCreative;
import com.inmobi.phoenix.entity.advertisement.creative.TextCreative;
import com.inmobi.phoenix.entity.handset.Handset;
import com.inmobi.phoenix.entity.servingunit.ServingUnit;
import com.inmobi.phoenix.exception.InitializationException;
import com.inmobi.phoenix.logging.DebugLogger;
import com.inmobi.phoenix.util.PropertiesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This worker class will create the ad copy(i.e. complete banner url or text
 * ad) from other pieces of information coming from previous workers.
 *
 */
public class AdCopyCreator implements Worker {

  /**
   * Set from the workerName passed to init and returned by getInstanceName.
   */
  private String instanceName;
    /**
     * Task key for the handset that work reads first; handsetObjectKey is the fallback when
     * nothing is stored under this one.
     */
    private String origHandsetObjectKey;

    /**
     * 
     * @return <b>instanceName</b>.
     */
    public String getInstanceName() {
        return instanceName;
    }

  // These are constants which get initialized from config file.
  private String bannerURLPrefix;
  private String selectedAdsKey;
  private String adCopyKey;
  private String bannerURLKey;
  private String handsetObjectKey;
  private String trackingCodesKey;

  /**
   * These are passed to String.replaceAll, so each is read as a regular expression, and the value
   * put in its place is a replacement string in which dollar signs and backslashes have special
   * meaning.
   */
  private String replaceStrImpId;
  private String replaceStrUserIp;
  private String replaceStrUserAgent;
  private String replaceStrProxyUserAgent;
  private String replaceStrAdSlot;
  private String replaceStrUserLoc;
  private String replaceStrUdid;

  /**
   * Marker strings tested with a case-insensitive contains check before the matching replaceStr
   * pattern is applied; the replaceAll that follows is case-sensitive.
   */
  private String containsStrImpId;
  private String containsStrUserIp;
  private String containsStrUserAgent;
  private String containsStrProxyUserAgent;
  private String containsStrAdSlot;
  private String containsStrUserLoc;
  private String containsStrUdid;

  /**
   * Keys under which earlier workers left request values in the task; they are read with
   * task.getGarbage.
   */
  private String normalizedRemoteIPKey;
  private String userAgentKey;
  private String uidParamsMapKey;
  private String hashedUdidKey;
  private String xHeadersKey;
  private String operaMiniPhoneUAKey;
  private String origUAKey;
  private String sysZipLatLongKey;
  private String carrierObjectKey;
  /**
   * Key of the impression id on each selected ad, read with getAdInfo from the ad rather than from
   * the task.
   */
  private String impressionIdKey;
  /**
   * Used as a regular expression over the ad copy and the tracking code; each match is replaced by
   * the impression id with every dash removed.
   */
  private String eyeblasterIdKey;
  /**
   * Charset name for every URLEncoder call in handleBannerUrl.
   */
  private static final String ENCODING_SCHEME = "UTF-8";

  /**
   * Maps a carrier country id to a DNS name that takes the place of bannerURLPrefix in
   * formBannerUrl.
   */
  private DnsExceptionRepository dnsExceptionRepository;
  
  /**
   * Returns null; the one repository this worker uses is fetched by name through the locator in
   * init.
   */
  @Override
    public Collection<String> getRequiredRepositoryList(final Logger sysLogger) {
        return null;
    }

  /**
   * Fills every key and placeholder field from config and resolves the DNS exception repository. A
   * null among sysLogger, config and workerName, or a repository name the locator cannot resolve,
   * ends in InitializationException.
   */
  @Override
  /**
   * This is used for initializing ad-copy generator worker.
   */
  public void init(final Logger sysLogger, final Configuration config,
      final String workerName, final RepositoryLocator repoLocator)
      throws InitializationException {

          if (null != sysLogger && null != config && null != workerName) {
            instanceName = workerName;
            bannerURLPrefix = PropertiesUtil.getStringRequired(config,
                    "bannerURLPrefix");

            selectedAdsKey = PropertiesUtil.getStringRequired(config,
                    "selectedAdsKey");

            adCopyKey = PropertiesUtil.getStringRequired(config,
                    "adCopyKey");

            bannerURLKey = PropertiesUtil.getStringRequired(config,
                    "bannerURLKey");

            handsetObjectKey = PropertiesUtil.getStringRequired(config,
                    "handsetObjectKey");

            origHandsetObjectKey = PropertiesUtil.getStringRequired(config,
                    "origHandsetObjectKey");

            trackingCodesKey = PropertiesUtil.getStringRequired(config,
                    "trackingCodesKey");

            replaceStrImpId = PropertiesUtil.getStringRequired(config,
                    "replaceStrImpId");

            replaceStrUserIp = PropertiesUtil.getStringRequired(config,
                    "replaceStrUserIp");

            replaceStrUserAgent = PropertiesUtil.getStringRequired(config,
                    "replaceStrUserAgent");

            replaceStrProxyUserAgent = PropertiesUtil.getStringRequired(config,
                    "replaceStrProxyUserAgent");

            replaceStrAdSlot = PropertiesUtil.getStringRequired(config,
                    "replaceStrAdSlot");

            replaceStrUserLoc = PropertiesUtil.getStringRequired(config,
                    "replaceStrUserLoc");

            replaceStrUdid = PropertiesUtil.getStringRequired(config,
                    "replaceStrUdid");

            containsStrImpId = PropertiesUtil.getStringRequired(config,
                    "containsStrImpId");

            containsStrUserIp = PropertiesUtil.getStringRequired(config,
                    "containsStrUserIp");

            containsStrUserAgent = PropertiesUtil.getStringRequired(config,
                    "containsStrUserAgent");

            containsStrProxyUserAgent = PropertiesUtil.getStringRequired(config,
                    "containsStrProxyUserAgent");

            containsStrAdSlot = PropertiesUtil.getStringRequired(config,
                    "containsStrAdSlot");

            containsStrUserLoc = PropertiesUtil.getStringRequired(config,
                    "containsStrUserLoc");

            containsStrUdid = PropertiesUtil.getStringRequired(config,
                    "containsStrUdid");

            normalizedRemoteIPKey = PropertiesUtil.getStringRequired(config,
                    "normalizedRemoteIPKey");

            // Only this key is trimmed before use.
            userAgentKey = (PropertiesUtil.getStringRequired(config,
                    "userAgentKey")).trim();

            uidParamsMapKey = PropertiesUtil.getStringRequired(config,
                    "uidParamsMapKey");

            hashedUdidKey = PropertiesUtil.getStringRequired(config,
                    "hashedUdidKey");

            xHeadersKey = PropertiesUtil.getStringRequired(config,
                    "xHeadersKey");

            operaMiniPhoneUAKey = PropertiesUtil.getStringRequired(config,
                    "operaMiniPhoneUAKey");

            origUAKey = PropertiesUtil.getStringRequired(config,
                    "origUAKey");

            sysZipLatLongKey = PropertiesUtil.getStringRequired(config,
                    "sysZipLatLongKey");

            // The config entry is named carrierKey, not carrierObjectKey.
            carrierObjectKey = PropertiesUtil.getStringRequired(config,
                    "carrierKey");

            impressionIdKey = PropertiesUtil.getStringRequired(config,
                    "impressionIdKey");

            eyeblasterIdKey = PropertiesUtil.getStringRequired(config,
                    "eyeblasterIdKey");
            
            // creativeEntityKey is declared further down, next to work, but it is read here with
            // the other keys.
            creativeEntityKey = PropertiesUtil.getStringRequired(config,
                "creativeEntityKey");

            // The repository name comes from config and the instance from the locator; the cast
            // expects the locator to return a DnsExceptionRepository for that name.
            final String dnsExceptionRepositoryName = PropertiesUtil.getStringRequired(
                    config,
                    "dnsExceptionRepositoryName");
            dnsExceptionRepository = (DnsExceptionRepository) repoLocator
                    .getRepositoryInstance(dnsExceptionRepositoryName);

            // Without the repository, formBannerUrl could not look up a per-country DNS name, so
            // init fails here instead of at the first banner.
            if (dnsExceptionRepository == null) {
                throw new InitializationException(
                        "Could not locate dnsException repository via repo locator");
            }
            return;
          }
          // Reached only when one of the three checked arguments is null.
          throw new InitializationException(
                  "null as a value for required input parameters is not"
                          + " acceptable by init method.");
  }

    /**
     * 
     * @return <b>false</b>.
     */
    @Override
    public boolean isTerminatedAcceptable() {
        return false;
    }

    /**
     * Prefixes the creative URL with the country's DNS name if the repository has one, and
     * otherwise with bannerURLPrefix. For example, a country id mapped to "D" with url
     * "/img/1.gif" gives "D/img/1.gif"; an unmapped id gives bannerURLPrefix followed by
     * "/img/1.gif". The strings are joined as they are, so any separator must already be in one of
     * them.
     */
    public String formBannerUrl(int countryId, String url) {
        final String dnsName = dnsExceptionRepository.getFromBannerMap(countryId);
        String bannerUrl;
        if (null != dnsName) {
            bannerUrl = dnsName + url;
        } else {
            bannerUrl = bannerURLPrefix + url;
        }
        return bannerUrl;
    }


  /**
   * Key, read from config in init, under which each selected ad holds its CreativeEntity; work
   * reads it with getAdInfo for every selected ad.
   */
  private String creativeEntityKey;
  @Override
  public void work(final Task task) {
    final DebugLogger logger = task.getTaskLogger();
    String bannerUrl;
    // The handset stored under origHandsetObjectKey wins, and handsetObjectKey is read only when
    // that lookup gives null. Manufacturer and model are taken once and shared by every text ad in
    // the loop.
    Handset handsetObj = (Handset) task
            .getGarbage(origHandsetObjectKey);
    // Read once per task; only its country id is used, by the BANNER branch.
    final Carrier carrier = (Carrier) task.getGarbage(carrierObjectKey);
    if (null == handsetObj) {
      handsetObj = (Handset) task.getGarbage(handsetObjectKey);
    }
    final String handsetMfgr = handsetObj.getManufacturerName();
    final String handsetModel = handsetObj.getModel();
    // Unchecked cast; the list is expected to hold RuntimeAdInfo elements written by an earlier
    // worker.
    final List<RuntimeAdInfo> selectedAds = (List<RuntimeAdInfo>) task.getGarbage(selectedAdsKey);

    // With no selection, nothing is written to any ad and the method returns.
    if (null == selectedAds || selectedAds.isEmpty()) {
      logger
          .debug("There are no selected ads for the task. Putting out no fill response.");
      return;
    }
    // Each ad is handled on its own; one ad's result does not feed into another's.
    for (final RuntimeAdInfo selectedAd : selectedAds) {
      Ad ad = selectedAd.getAdvertisement();
      CreativeType adFormat = ad.getAdFormat();
      ServingUnit servingUnit = selectedAd.getSelectedServingUnit();
      CreativeEntity creativeEntity = (CreativeEntity) selectedAd.getAdInfo(creativeEntityKey);
      // Stays empty for formats not matched below and for content types a branch does not handle,
      // and that empty string is still stored under adCopyKey.
      String adCopy = "";
      switch (adFormat) {
        case TEXT: {
          TextCreative textCreative = (TextCreative) creativeEntity.getValue();
          String adText = textCreative.getText();
          // Plain literal replacement, not regex: "Buy for your %phn%" with model "X1" becomes
          // "Buy for your X1".
          adText = adText.replace("%man%", handsetMfgr);
          adText = adText.replace("%phn%", handsetModel);
          adCopy = adText;
          break;
        }
        case BANNER: {
          BannerCreative bannerCreative = (BannerCreative) creativeEntity.getValue();
          // Only this branch uses formBannerUrl and the carrier's country id.
          bannerUrl = formBannerUrl(carrier.getCountryId(), bannerCreative.getUrl());
          selectedAd.setAdInfo(bannerURLKey, bannerUrl);
          adCopy = bannerUrl;
          break;
        }
        case BANNER_URL: {
          // handleBannerUrl also sets bannerURLKey itself.
          adCopy = handleBannerUrl(selectedAd, logger, task, servingUnit, creativeEntity);
          break;
        }
        case TWO_PIECE: {
            if (creativeEntity.getCreativeContentType() ==  CreativeContentType.SPROUT) {
              RichMediaSproutCreative twoPieceCreative = (RichMediaSproutCreative) creativeEntity.getValue();
              // Unlike BANNER, the prefix is always bannerURLPrefix, with no per-country DNS
              // lookup.
              bannerUrl = bannerURLPrefix + twoPieceCreative.getUrl();
              selectedAd.setAdInfo(bannerURLKey, bannerUrl);
              adCopy = bannerUrl;
            } else if (creativeEntity.getCreativeContentType() ==  CreativeContentType.HTML) {
              AdTagCreative tpatCreative = (AdTagCreative) creativeEntity.getValue();
              adCopy = tpatCreative.getCode();
              selectedAd.setAdInfo(bannerURLKey, adCopy);
            } else {
            if (logger.isDebugEnabled()) {
              logger.debug("Unable to get two piece creative ad copy");
            }
          }
          break;
        }
        // These three formats share one path. The inner switch covers SPROUT and HTML only, and
        // the sprout URL is used without any prefix.
        case RICH_BANNER:
        case EXPANDABLE:
        case INTERSTITIAL:{
          switch (creativeEntity.getCreativeContentType()) {
            case SPROUT: {
              RichMediaSproutCreative sproutCreative = (RichMediaSproutCreative) creativeEntity.getValue();
              adCopy = sproutCreative.getUrl();
              selectedAd.setAdInfo(bannerURLKey, adCopy);
              break;
            }
            case HTML: {
              AdTagCreative tpatCreative = (AdTagCreative) creativeEntity.getValue();
              adCopy = tpatCreative.getCode();
              selectedAd.setAdInfo(bannerURLKey, adCopy);
              break;
            }
          }
        }
      }
      // Read after the format switch so that every format goes through the same tracking step.
      final String impId = (String) selectedAd.getAdInfo(impressionIdKey);
      // Tracking script parts are joined in iteration order, with no separator, before
      // placeholders are replaced.
      if (!creativeEntity.getTrackingScript().isEmpty()) {
        StringBuilder trackingCodeBuilder = new StringBuilder();
        for (CreativeProperty creativeProperty : creativeEntity.getTrackingScript()) {
          trackingCodeBuilder.append(creativeProperty.getValue());
        }
          String trackingCode = trackingCodeBuilder.toString();
          // An id "ab-12-cd" becomes "ab12cd" for this replacement; the replaceStrImpId
          // replacement below keeps the dashes.
          trackingCode = trackingCode.replaceAll(eyeblasterIdKey, impId
              .replaceAll("-", ""));
          if (StringUtils.containsIgnoreCase(trackingCode, containsStrImpId)) {
            trackingCode = trackingCode.replaceAll(replaceStrImpId, impId);
          }
          selectedAd.setAdInfo(trackingCodesKey, trackingCode);
      }

      // Written for every ad, even when adCopy is still empty.
      selectedAd.setAdInfo(adCopyKey, adCopy);
    }
  }

  /**
   * Builds the ad copy for BANNER_URL ads from the creative URL by filling placeholders in a fixed
   * order: impression id, ad slot, location, IP, user agent, proxy user agent, hashed UDID, then
   * the eyeblasterIdKey pattern. Each step first checks its containsStr marker against the copy as
   * changed so far, so text inserted by one step can match a later marker.
   */
  private String handleBannerUrl(RuntimeAdInfo selectedAd, DebugLogger logger, Task task, ServingUnit servingUnit, CreativeEntity creativeEntity) {
    logger.debug("AdFormat is TPBU");
    BannerCreative bannerUrlCreative = (BannerCreative) creativeEntity
        .getValue();
    String adCopy = bannerUrlCreative.getUrl();

    final String impId = (String) selectedAd.getAdInfo(impressionIdKey);
    if (StringUtils.containsIgnoreCase(adCopy, containsStrImpId)) {
      adCopy = adCopy.replaceAll(replaceStrImpId, impId);
      if (logger.isDebugEnabled()) {
        logger.debug("ImpId being replaced is: " + impId);
      }
    }
    String adSlot;

    if (StringUtils.containsIgnoreCase(adCopy, containsStrAdSlot)) {
      // A slot 320 wide and 50 high gives "320x50".
      adSlot = servingUnit.getSlotWidth() + "x" + servingUnit.getSlotHeight();
      if (logger.isDebugEnabled()) {
        logger.debug("AdSlot being replaced is: " + adSlot);
      }
      adCopy = adCopy.replaceAll(replaceStrAdSlot, adSlot);
    }

    String userLoc = "";
    if (StringUtils.containsIgnoreCase(adCopy, containsStrUserLoc)) {
      // The lat,long is taken from the system zip; 0 is sent when it is
      // absent.
      final String locationLatLong = (String) task
          .getGarbage(sysZipLatLongKey);
      if (null != locationLatLong) {
        if (logger.isDebugEnabled()) {
          logger.debug("The user location to be sent is : " + locationLatLong);
        }
        userLoc = locationLatLong;
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("The lat long for this request is absent so sending 0");
        }
        userLoc = "0";
      }
      if (logger.isDebugEnabled()) {
        logger.debug("LatLongInfo being replaced is: " + userLoc);
      }
      adCopy = adCopy.replaceAll(replaceStrUserLoc, userLoc);
    }
    if (StringUtils.containsIgnoreCase(adCopy, containsStrUserIp)) {
      final String userIp = (String) task.getGarbage(normalizedRemoteIPKey);
      if (logger.isDebugEnabled()) {
        logger.debug("IP being replaced is: " + userIp);
      }
      // When no normalized IP is stored, the IP placeholder is left in the copy unchanged.
      if (null != userIp) {
        adCopy = adCopy.replaceAll(replaceStrUserIp, userIp);
      }
    }
    if (StringUtils
        .containsIgnoreCase(adCopy, containsStrUserAgent)) {
      String userAgent = "";
      try {
        // The user agent is URL-encoded as UTF-8 before insertion; if the encoding is rejected,
        // the catch leaves it empty and the placeholder becomes an empty string.
        userAgent = URLEncoder.encode(
            (String) task.getGarbage(userAgentKey),
            ENCODING_SCHEME);
      } catch (UnsupportedEncodingException uee) {
        logger.error("This encoding option is not supported", uee);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("UserAgent being replaced is: " + userAgent);
      }
      adCopy = adCopy.replaceAll(replaceStrUserAgent, userAgent);
    }
    if (StringUtils.containsIgnoreCase(adCopy,
        containsStrProxyUserAgent)) {
      String proxyUserAgent = "";
      String origUserAgent = (String) task.getGarbage(origUAKey);
      if (logger.isDebugEnabled()) {
        logger.debug("original user-agent is: " + origUserAgent);
      }
      // Source order: the origUAKey value if non-empty, else the x-headers entry under
      // operaMiniPhoneUAKey if non-empty, else the empty string.
      if ((origUserAgent == null) || (origUserAgent.isEmpty())) {
        final Map<String, String> xHeaders = (Map<String, String>) task
            .getGarbage(xHeadersKey);
        if ((xHeaders != null) && (!xHeaders.isEmpty())) {
          origUserAgent = xHeaders.get(operaMiniPhoneUAKey);
        }
        if (logger.isDebugEnabled()) {
          logger.debug("original user-agent is: " + origUserAgent);
        }
        if ((origUserAgent != null) && (!origUserAgent.isEmpty())) {
          proxyUserAgent = origUserAgent;
        }
      } else {
        proxyUserAgent = origUserAgent;
      }
      // The chosen value, even when empty, is URL-encoded as UTF-8 and then replaces the
      // placeholder.
      try {
        proxyUserAgent = URLEncoder.encode(proxyUserAgent,
            ENCODING_SCHEME);
      } catch (UnsupportedEncodingException uee) {
        logger.error("This encoding option is not supported", uee);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("ProxyUserAgent being replaced is: "
            + proxyUserAgent);
      }
      adCopy = adCopy.replaceAll(replaceStrProxyUserAgent,
          proxyUserAgent);
    }
    if (StringUtils.containsIgnoreCase(adCopy, containsStrUdid)) {
      final Map<String, String> uidParams = (Map<String, String>) task
          .getGarbage(uidParamsMapKey);
      String hashedUdid = "";
      // Without the uid map or its hashedUdidKey entry, the placeholder is replaced by the empty
      // string.
      if ((uidParams != null) && (uidParams.containsKey(hashedUdidKey))) {
        hashedUdid = uidParams.get(hashedUdidKey);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Hashed Udid being replaced is: " + hashedUdid);
      }
      adCopy = adCopy.replaceAll(replaceStrUdid, hashedUdid);
    }
    // Runs without a contains check, unlike the steps above.
    adCopy = adCopy.replaceAll(eyeblasterIdKey,
        impId.replaceAll("-", ""));

    // Stored here as well as returned; work then stores the same value under adCopyKey.
    selectedAd.setAdInfo(bannerURLKey, adCopy);
    return adCopy;
  }
}
