/*
 * Builds, for each ad selected for a task, a ReplaceInstruction that holds the URLs to rewrite and
 * the ad's identifiers, and copies request-level values into the task's garbage map for a later
 * URL-building stage. init reads the garbage and ad-info key names from configuration, and work
 * reads inputs and writes outputs under those names, so init must run before work. Request-level
 * outputs such as the uid map, site id, lat-long and user agent are recomputed and overwritten on
 * every loop pass. The instruction list grows by one entry per ad and is stored again after each
 * pass.
 */
package com.inmobi.adserve.adoutput;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.core.Worker;
import com.inmobi.phoenix.data.RepositoryLocator;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.adgroup.AdGroupTargeting;
import com.inmobi.phoenix.entity.advertisement.Ad;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeProperty;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.exception.InitializationException;
import com.inmobi.phoenix.logging.DebugLogger;
import com.inmobi.phoenix.util.PropertiesUtil;
import com.inmobi.phoenix.worker.urlbuilder.util.ReplaceInstruction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AdservePrepareUrlBuilder implements Worker {
  private String instanceName;
  private boolean acceptTerminated;
  /**
   * Each of these fields holds the name of a garbage or ad-info key read in init, not the value
   * stored under it.
   */
  private String selectedAdsKey;
  private String impressionIdKey;
  private String adGroupKey;
  private String siteIncIdKey;
  private String isLatLongPresentInReqKey;
  private String unencryptedLatlongKey;
  private String userAgentKey;
  private String encodedUdIdKey;
  private String beaconUrlKey;
  private String imSdkKey;
  private String urlBuilderUidMapKey;
  private String urlBuilderImSdkKey;
  private String urlBuilderSiteIncIdKey;
  private String urlBuilderLatlongKey;
  private String urlBuilderUserAgentKey;
  private String urlBuilderReplaceInstructionListKey;
  private String creativeEntityKey;
  
  @Override
  public String getInstanceName() {
    return instanceName;
  }

  @Override
  public void init(Logger sysLogger, Configuration config, String workerName,
      RepositoryLocator repoLocator) throws InitializationException {
          // Only these three arguments are checked for null; repoLocator is not checked, and
          // sysLogger is never stored or used.
          if (null != sysLogger && null != workerName && null != config) {
      instanceName = workerName;
      // Only acceptTerminated has a default (false); every other key name goes through
      // PropertiesUtil.getStringRequired.
      acceptTerminated = config.getBoolean("acceptTerminated", false);
      selectedAdsKey = PropertiesUtil.getStringRequired(config, "selectedAdsKey");
      impressionIdKey = PropertiesUtil.getStringRequired(config, "impressionIdKey");
      adGroupKey = PropertiesUtil.getStringRequired(config, "adGroupKey");
      siteIncIdKey = PropertiesUtil.getStringRequired(config, "siteIncIdKey");
      isLatLongPresentInReqKey = PropertiesUtil.getStringRequired(config, "isLatLongPresentInReqKey");
      unencryptedLatlongKey = PropertiesUtil.getStringRequired(config, "unencryptedLatlongKey");
      userAgentKey = PropertiesUtil.getStringRequired(config, "userAgentKey");
      encodedUdIdKey = PropertiesUtil.getStringRequired(config, "encodedUdIdKey");
      beaconUrlKey = PropertiesUtil.getStringRequired(config, "beaconUrlKey");
      imSdkKey = PropertiesUtil.getStringRequired(config, "imSdkKey");
      urlBuilderUidMapKey = PropertiesUtil.getStringRequired(config, "urlBuilderUidMapKey");
      urlBuilderImSdkKey = PropertiesUtil.getStringRequired(config, "urlBuilderImSdkKey");
      urlBuilderSiteIncIdKey = PropertiesUtil.getStringRequired(config, "urlBuilderSiteIncIdKey");
      urlBuilderLatlongKey = PropertiesUtil.getStringRequired(config, "urlBuilderLatlongKey");
      urlBuilderUserAgentKey = PropertiesUtil.getStringRequired(config, "urlBuilderUserAgentKey");
      urlBuilderReplaceInstructionListKey = PropertiesUtil.getStringRequired(config, "urlBuilderReplaceInstructionListKey");
      creativeEntityKey = PropertiesUtil.getStringRequired(config, "creativeEntityKey");
          } else {
      throw new InitializationException("null as a value for any input parameters is not acceptable by init method.");
    }
  }

  @Override
  public boolean isTerminatedAcceptable() {
    return acceptTerminated;
  }

  @Override
  public void work(Task task) {
      DebugLogger logger = task.getTaskLogger();
      // Check for selected ads
      List<RuntimeAdInfo> selectedAds = (List<RuntimeAdInfo>) task.getGarbage(selectedAdsKey);
      // isEmpty is true for both null and an empty list, so in either case the method returns
      // without writing any output key.
      if (CollectionUtils.isEmpty(selectedAds)) {
          logDebug(logger, "There are no selected ads for the task. returning");
          return;
      }
      // One list is shared across every ad, so earlier instructions stay in it as later ones are
      // added.
      List<ReplaceInstruction> replaceInstructionList = new ArrayList<>();
      for (RuntimeAdInfo selectedAd : selectedAds) {
          Ad ad = selectedAd.getAdvertisement();
          AdGroup adGroup = (AdGroup) selectedAd.getAdInfo(adGroupKey);
          AdGroupTargeting adGroupTargeting = adGroup.getTargeting();
          // The URL order is the ad group's final landing URL if non-empty, then the creative
          // landing URL, then any click trackers; for example, a final URL plus two trackers gives
          // four entries.
          ArrayList<String> urlList = new ArrayList<>();
          // Adding final landing url for redirection.
          if (StringUtils.isNotEmpty(adGroup.getFinalLandingUrl())) {
              urlList.add(adGroup.getFinalLandingUrl());
          }
          else{
              logDebug(logger, "No final landing for this adgroup ", adGroup.getAdGroupId());
          }
          CreativeEntity creativeEntity = (CreativeEntity) selectedAd.getAdInfo(creativeEntityKey);
          // The creative landing URL is added without an emptiness check, unlike the final landing
          // URL above.
          urlList.add(creativeEntity.getLandingUrl());
          // Adding click tracking url for redirection.
          if (CollectionUtils.isNotEmpty(creativeEntity.getClickTrackers())) {
              List<String> clickTrackingUrls = Lists.newArrayList();
              for (CreativeProperty property : creativeEntity.getClickTrackers()) {
                  clickTrackingUrls.add(property.getValue());
              }
              urlList.addAll(clickTrackingUrls);
          }
          ReplaceInstruction.Builder replaceInstructionBuilder = new ReplaceInstruction.Builder().setUrlList(urlList);
          // Set owner.
          replaceInstructionBuilder.setOwner(selectedAd);
          logDebug(logger, "UrlList is: ", urlList);
          // Get impression id.
          String impressionId = (String) selectedAd.getAdInfo(impressionIdKey);
          // Set ad inc id.
          int adIncId = ad.getId().intValue();
          replaceInstructionBuilder.setAdIncId(adIncId);
          // Set ad impression id.
          replaceInstructionBuilder.setAdImpId(impressionId);
          // Get udid from user request and pass it to UrlBuilder.
          String udIdVal = (String) task.getGarbage(encodedUdIdKey);
          // A null value, an empty string and the literal "x" are all treated as no udid, and the
          // uid map key is then left untouched.
          if (null != udIdVal && !udIdVal.isEmpty() && !udIdVal.equals("x")) {
              // These replacements map a URL-safe Base64 alphabet back to the standard one before
              // decoding; for example, "ab-c_d~~" becomes "ab+c/d==". In a replaceAll replacement
              // the backslash escapes the next character, so "\\+" inserts a plain "+".
              udIdVal = udIdVal.replaceAll("-", "\\+").replaceAll("_", "\\/").replaceAll("~", "=");
              byte[] decoded = Base64.decodeBase64(udIdVal);
              // The decoded bytes are turned into a string with the platform default charset, and
              // Gson then parses that string as a JSON object of string keys to string values.
              udIdVal = new String(decoded);
              final Gson gson = new Gson();
              Map<String, String> uidMap = gson.fromJson(udIdVal, new TypeToken<Map<String, String>>() {}.getType());
              logDebug(logger, "The uid map is : ", uidMap);
              // Adding UID map for UrlBuilderWorker.
              task.putGarbage(urlBuilderUidMapKey, uidMap);
          }
          // Only two-piece creatives carry a beacon URL on their instruction and have the imSdk
          // value copied to the URL builder's key.
          if (ad.getAdFormat() == CreativeType.TWO_PIECE) {
              String beaconUrl = (String) selectedAd.getAdInfo(beaconUrlKey);
              replaceInstructionBuilder.setBeaconUrl(beaconUrl);
              String imSdk = (String) task.getGarbage(imSdkKey);
              task.putGarbage(urlBuilderImSdkKey, imSdk);
          }
          // Set call to action.
          replaceInstructionBuilder.setCta(adGroupTargeting.getCta());
          // Set ROI guid and site status.
          replaceInstructionBuilder.setRoiGuidStatus(ad.isRoiGuidStatus());
          replaceInstructionBuilder.setRoiSiteStatus(ad.isRoiSiteStatus());
          // Retrieve and set site id.
          logDebug(logger, "Site inc id : ", task.getGarbage(siteIncIdKey));
          // Long.parseLong throws NumberFormatException if the site id is missing or not numeric,
          // and that exception is not caught here.
          long siteIncId = Long.parseLong((String) task.getGarbage(siteIncIdKey));
          task.putGarbage(urlBuilderSiteIncIdKey, siteIncId);
          // Set latlong in Garbage if present in request.
          boolean isLatLongPresentInReq = false;
          // A missing flag counts as false, and the cast is made only once the value is known to
          // be non-null.
          if(task.getGarbage(isLatLongPresentInReqKey) != null) {
              isLatLongPresentInReq = (Boolean) task.getGarbage(isLatLongPresentInReqKey);
          }
          if (isLatLongPresentInReq) {
              String latLong = (String) task.getGarbage(unencryptedLatlongKey);
              logDebug(logger, "Selected LatLong is : ", latLong);
              task.putGarbage(urlBuilderLatlongKey, latLong);
          }
          // Set user agent. 
          String userAgent = (String) task.getGarbage(userAgentKey);
          try {
              // Decoding and then encoding leaves a raw or an already-encoded agent with one layer
              // of encoding; for example, "Mozilla%2F5.0" decodes to "Mozilla/5.0" and encodes
              // back to "Mozilla%2F5.0", and a space becomes "+".
              userAgent = URLDecoder.decode(userAgent, "UTF-8");
              userAgent = URLEncoder.encode(userAgent, "UTF-8");
          } catch (UnsupportedEncodingException e) {
              // If this branch runs, userAgent keeps the last value assigned to it, and that value
              // is still stored below.
              logger.error("User agent decoding/encoding error", e);
          }
          // Adding user agent for UrlBuilderWorker.
          task.putGarbage(urlBuilderUserAgentKey, userAgent);
          ReplaceInstruction replaceInstruction = replaceInstructionBuilder.build();
          replaceInstructionList.add(replaceInstruction);
          // The same list reference is stored again after each ad, so the stored list gains one
          // instruction per pass.
          task.putGarbage(urlBuilderReplaceInstructionListKey, replaceInstructionList);
      }
   }
  

  /**
   * Joins the arguments with no separator, so a message and its value must already be spaced, as
   * in "Site inc id : ". StringBuilder.append renders a null argument as "null". The string is
   * built only when debug is enabled, and nothing is logged when the result is empty.
   */
  private static void logDebug(final DebugLogger logger, final Object... args) {
      if (logger.isDebugEnabled()) {
          StringBuilder builder = new StringBuilder();
          for (final Object arg : args) {
              builder.append(arg);
          }
          if (builder.length() > 0) {
              logger.debug(builder.toString());
          }
      }
  }
}
