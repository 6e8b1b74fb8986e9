/*
 * Rewrites the HTML ad tag code of each ad chosen for a task by swapping `$`-prefixed macros for
 * request values. `init` reads the task keys and the geo city and state repositories once, and
 * `work` then runs per task. `work` reads the selected ads, site, SDK version, handset, geo
 * response and carrier from the task, and gives each ad a random namespace. For HTML creatives it
 * builds pairs of macros and values, many of them in escaped forms, and substitutes them in a
 * single pass. The finished tag is stored back on the same ad under the third-party tag key.
 */
package com.inmobi.adserve.adoutput;

import com.inmobi.adserve.adoutput.impl.Helper;
import com.inmobi.adserve.adoutput.log.ThreadLocalLogger;
import com.inmobi.adserve.entity.GeoCity;
import com.inmobi.adserve.entity.GeoState;
import com.inmobi.adserve.repository.GeoCityRepository;
import com.inmobi.adserve.repository.GeoStateRepository;
import com.inmobi.geoservice.thrift.dto.GeoTargetingResponse;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.core.Worker;
import com.inmobi.phoenix.data.RepositoryLocator;
import com.inmobi.phoenix.entity.Carrier;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.advertisement.creative.AdTagCreative;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.handset.Handset;
import com.inmobi.phoenix.entity.site.Site;
import com.inmobi.phoenix.exception.InitializationException;
import com.inmobi.phoenix.exception.RepositoryException;
import com.inmobi.phoenix.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ThirdPartyAdTagsReplaceWorker implements Worker {

  /**
   * Names written into `$HANDSET_TYPE`, chosen from the handset's numeric device type by
   * `getHandsetTypeFromId`.
   */
  private static final String SMART_PHONE = "smart_phone";
  private static final String FEATURE_PHONE = "feature_phone";
  private static final String TABLET = "tablet";
  private static final String CONNECTED_DEVICE = "connected_device";

  /**
   * Task and ad-info keys, all set in `init`, which must run before `work`.
   */
  private String workerName;
  private String selectedAdsKey;
  private String thirdPartyAdTagKey;
  private String clickUrlKey;
  private String impressionIdKey;
  private String beaconUrlKey;
  private String namespaceKey;
  private String creativeEntityKey;
  private String siteKey;
  private String sdkVersionKey;
  private String handsetKey;
  private String geoKey;
  private String carrierKey;

  /**
   * Macro strings searched for in the tag code. Each is paired with a substitute in `work`.
   * Matching is exact and case-sensitive, so a tag that spells a macro differently is left
   * untouched.
   */
  private static final String slotWidthPattern = "$SLOT_WIDTH";
  private static final String slotHeightPattern = "$SLOT_HEIGHT";
  private static final String clickUrlPattern = "$CLICK_URL";
  private static final String jsEscClickUrlPattern = "$JS_ESC_CLICK_URL";
  private static final String htmlEscClickUrlPattern = "$HTML_ESC_CLICK_URL";
  private static final String impressionIdPattern = "$IMPRESSION_ID";
  private static final String beaconUrlPattern = "$BEACON_URL";
  private static final String jsEscBeaconUrlPattern = "$JS_ESC_BEACON_URL";
  private static final String htmlEscBeaconUrlPattern = "$HTML_ESC_BEACON_URL";
  private static final String htmlUrlEscBeaconUrlPattern = "$HTML_URL_ESC_BEACON_URL";
  private static final String clickTrackingFunPattern = "$CLICK_TRACK_FUN";
  private static final String impressionTrackingFunPattern = "$IMPRESSION_TRACK_FUN";
  private static final String openLandingPageFunPattern = "$OPEN_LP_FUN";
  private static final String siteIdInBase36Pattern = "$SITE_ID_36";
  private static final String sdkVersionIDPattern = "$SDK_VERSION_ID";
  private static final String htmlUrlEscClickUrlPattern = "$HTML_URL_ESC_CLICK_URL";
  private static final String siteCatPattern = "$SITECAT";
  private static final String handsetNamePattern = "$HANDSET_NAME";
  private static final String handsetTypePattern = "$HANDSET_TYPE";
  private static final String htmlEscHandsetNamePattern = "$HTML_ESC_HANDSET_NAME";
  private static final String jsEscHandsetNamePattern = "$JS_ESC_HANDSET_NAME";
  private static final String htmlUrlEscHandsetNamePattern = "$HTML_URL_ESC_HANDSET_NAME";
  private static final String geoLatPattern = "$GEO_LAT";
  private static final String geoLngPattern = "$GEO_LNG";
  private static final String geoCcPattern = "$GEO_CC";
  private static final String geoZipPattern = "$GEO_ZIP";
  private static final String htmlEscGeoCityPattern = "$HTML_ESC_GEO_CITY";
  private static final String jsEscGeoCityPattern = "$JS_ESC_GEO_CITY";
  private static final String htmlUrlEscGeoCityPattern = "$HTML_URL_ESC_GEO_CITY";
  private static final String htmlEscGeoStatePattern = "$HTML_ESC_GEO_STATE";
  private static final String jsEscGeoStatePattern = "$JS_ESC_GEO_STATE";
  private static final String htmlUrlEscGeoStatePattern = "$HTML_URL_ESC_GEO_STATE";

  /**
   * Looked up by name in `init` and cast to their types. They turn the first city or state id from
   * the geo response into a display name.
   */
  private GeoCityRepository geoCityRepository;
  private GeoStateRepository geoStateRepository;

  @Override
  public void init(Logger sysLogger, Configuration config, String workerName, RepositoryLocator repoLocator)
      throws InitializationException {
    this.workerName = workerName;
    // Each key is required, so a missing entry fails `init` rather than surfacing later as a null
    // key inside `work`.
    selectedAdsKey = PropertiesUtil.getStringRequired(config, "selectedAdsKey");
    thirdPartyAdTagKey = PropertiesUtil.getStringRequired(config, "thirdPartyAdTagKey");
    clickUrlKey = PropertiesUtil.getStringRequired(config, "clickUrlKey");
    impressionIdKey = PropertiesUtil.getStringRequired(config, "impressionIdKey");
    beaconUrlKey = PropertiesUtil.getStringRequired(config, "beaconUrlKey");
    namespaceKey = PropertiesUtil.getStringRequired(config, "namespaceKey");
    creativeEntityKey = PropertiesUtil.getStringRequired(config, "creativeEntityKey");
    siteKey = PropertiesUtil.getStringRequired(config, "siteKey");
    sdkVersionKey = PropertiesUtil.getStringRequired(config, "sdkVersionKey");
    String geoCityRepoKey = PropertiesUtil.getStringRequired(config, "geoCityRepoKey");
    String geoStateRepoKey = PropertiesUtil.getStringRequired(config, "geoStateRepoKey");
    geoCityRepository = (GeoCityRepository) repoLocator.getRepositoryInstance(geoCityRepoKey);
    geoStateRepository = (GeoStateRepository) repoLocator.getRepositoryInstance(geoStateRepoKey);
    geoKey = PropertiesUtil.getStringRequired(config, "geoKey");
    handsetKey = PropertiesUtil.getStringRequired(config, "handsetKey");
    carrierKey = PropertiesUtil.getStringRequired(config, "carrierKey");
  }

  @Override
  public boolean isTerminatedAcceptable() {
    // Returning false reports that this worker does not accept being terminated.
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void work(final Task task) {

    // A task without a selected-ads list is skipped before the thread-local logger is set, so
    // there is nothing to clear in that case.
    List<RuntimeAdInfo> runtimeAdInfoList = (List<RuntimeAdInfo>) task.getGarbage(selectedAdsKey);
    if (null == runtimeAdInfoList) {
      return;
    }

    // assign logger
    ThreadLocalLogger.set(task.getTaskLogger());
    try {

      Helper tool = Helper.getInstance();

      for (RuntimeAdInfo runtimeAdInfo : runtimeAdInfoList) {

        // Every ad gets its own namespace, including non-HTML ones, and it is stored on the ad
        // before the content-type check. The three callback macros below read it back, so a value
        // such as "im_42_" yields "im_42_clickCallback".
        String namespace = getNamespace();
        runtimeAdInfo.setAdInfo(namespaceKey, namespace);

        CreativeEntity creativeEntity = (CreativeEntity) runtimeAdInfo.getAdInfo(creativeEntityKey);

        // Only HTML creatives carry tag code to rewrite. Other content types keep their namespace
        // but get no third-party tag from this method.
        if (creativeEntity.getCreativeContentType() == CreativeContentType.HTML) {

          AdTagCreative adTagCreative = (AdTagCreative) creativeEntity.getValue();
          String adTag = adTagCreative.getCode();

          // Parallel lists whose entries are paired by index. Every `add` to `macros` must be
          // matched by exactly one `add` to `macroSubstitutes`, because `replaceEach` pairs the
          // arrays position by position and rejects arrays of different lengths.
          ArrayList<String> macros = new ArrayList<String>();
          ArrayList<String> macroSubstitutes = new ArrayList<String>();
          String key;
          String value;

          key = slotWidthPattern;
          value = String.valueOf(runtimeAdInfo.getSelectedServingUnit().getSlotWidth());
          macros.add(key);
          macroSubstitutes.add(value);

          key = slotHeightPattern;
          value = String.valueOf(runtimeAdInfo.getSelectedServingUnit().getSlotHeight());
          macros.add(key);
          macroSubstitutes.add(value);

          // clickUrl
          String clickUrl = String.valueOf((Object) runtimeAdInfo.getAdInfo(clickUrlKey));
          key = clickUrlPattern;
          value = clickUrl;
          macros.add(key);
          macroSubstitutes.add(value);

          key = jsEscClickUrlPattern;
          value = tool.javascript(clickUrl);
          macros.add(key);
          macroSubstitutes.add(value);

          key = htmlEscClickUrlPattern;
          value = tool.html(clickUrl);
          macros.add(key);
          macroSubstitutes.add(value);

          key = impressionIdPattern;
          value = String.valueOf((Object) runtimeAdInfo.getAdInfo(impressionIdKey));
          macros.add(key);
          macroSubstitutes.add(value);

          // beaconUrl
          String beaconUrl = String.valueOf((Object) runtimeAdInfo.getAdInfo(beaconUrlKey));
          key = beaconUrlPattern;
          value = beaconUrl;
          macros.add(key);
          macroSubstitutes.add(value);

          key = jsEscBeaconUrlPattern;
          value = tool.javascript(beaconUrl);
          macros.add(key);
          macroSubstitutes.add(value);

          key = htmlEscBeaconUrlPattern;
          value = tool.html(beaconUrl);
          macros.add(key);
          macroSubstitutes.add(value);

          // The combined HTML_URL forms apply the URL step first and the HTML step to its result.
          // Swapping the order would change the output.
          key = htmlUrlEscBeaconUrlPattern;
          value = tool.html(tool.url(beaconUrl));
          macros.add(key);
          macroSubstitutes.add(value);

          key = htmlUrlEscClickUrlPattern;
          value = tool.html(tool.url(clickUrl));
          macros.add(key);
          macroSubstitutes.add(value);

          key = clickTrackingFunPattern;
          value = runtimeAdInfo.getAdInfo(namespaceKey) + "clickCallback";
          macros.add(key);
          macroSubstitutes.add(value);

          key = impressionTrackingFunPattern;
          value = runtimeAdInfo.getAdInfo(namespaceKey) + "impressionCallback";
          macros.add(key);
          macroSubstitutes.add(value);

          key = openLandingPageFunPattern;
          value = runtimeAdInfo.getAdInfo(namespaceKey) + "openLandingPage";
          macros.add(key);
          macroSubstitutes.add(value);

          // Site, SDK version, handset, geo and carrier are task-level values, so every ad in the
          // list receives the same substitutes for them. Each missing value becomes an empty
          // string.
          Site site = (Site) task.getGarbage(siteKey);
          String siteIdBase36 = (site == null) ? "" : site.getIdBase36();
          key = siteIdInBase36Pattern;
          value = siteIdBase36;
          macros.add(key);
          macroSubstitutes.add(value);

          // Example: a site whose category id is 7 gives "$SITECAT" the value "7".
          String siteCatString = (site == null) ? "" : String.valueOf(site.getSiteCategoryId());
          key = siteCatPattern;
          value = siteCatString;
          macros.add(key);
          macroSubstitutes.add(value);

          Object sdkVersion = task.getGarbage(sdkVersionKey);
          String sdkVersionString = (sdkVersion != null) ? String.valueOf(sdkVersion) : "";
          key = sdkVersionIDPattern;
          value = sdkVersionString;
          macros.add(key);
          macroSubstitutes.add(value);

          Handset handset = (Handset) task.getGarbage(handsetKey);

          // Handset-Name
          String handsetName = (handset == null) ? "" : handset.getDisplayName();
          key = handsetNamePattern;
          value = handsetName;
          macros.add(key);
          macroSubstitutes.add(value);

          // Handset-Type
          String handsetTypeName = (handset == null) ? "" : getHandsetTypeFromId(handset.getDeviceTypeId());
          key = handsetTypePattern;
          value = handsetTypeName;
          macros.add(key);
          macroSubstitutes.add(value);

          key = htmlEscHandsetNamePattern;
          value = tool.html(handsetName);
          macros.add(key);
          macroSubstitutes.add(value);

          key = jsEscHandsetNamePattern;
          // Handset name, city and state use `jsInline` for their JS-escaped forms, while the
          // click and beacon URLs above use `javascript`.
          value = tool.jsInline(handsetName);
          macros.add(key);
          macroSubstitutes.add(value);

          key = htmlUrlEscHandsetNamePattern;
          value = tool.html(tool.url(handsetName));
          macros.add(key);
          macroSubstitutes.add(value);

          // Geo-location
          GeoTargetingResponse geo = (GeoTargetingResponse) task.getGarbage(geoKey);

          // Geo-Latitude
          String lat = (geo == null) ? "" : String.valueOf(geo.getMappedLatitude());
          key = geoLatPattern;
          value = lat;
          macros.add(key);
          macroSubstitutes.add(value);

          // Geo-Longitude
          String lng = (geo == null) ? "" : String.valueOf(geo.getMappedLongitude());
          key = geoLngPattern;
          value = lng;
          macros.add(key);
          macroSubstitutes.add(value);

          // ZipCode
          Integer zipId = (geo == null) ? null : getAnyId(geo.getGeoZipIds());
          String zip = (zipId == null) ? "" : zipId.toString();
          key = geoZipPattern;
          value = zip;
          macros.add(key);
          macroSubstitutes.add(value);

          // GeoCity
          String city = "";
          Integer cityId = (geo == null) ? null : getAnyId(geo.getGeoCityIds());
          if (cityId != null) {
            try {
              GeoCity geoCity = geoCityRepository.getGeoCity(cityId);
              if (geoCity != null) {
                city = geoCity.getName();
              } else {
                ThreadLocalLogger.debug("GeoCityId not found in repository");
              }
            } catch (RepositoryException e) {
              ThreadLocalLogger.debugException(e);
            }
          }
          key = htmlEscGeoCityPattern;
          value = tool.html(city);
          macros.add(key);
          macroSubstitutes.add(value);

          key = jsEscGeoCityPattern;
          value = tool.jsInline(city);
          macros.add(key);
          macroSubstitutes.add(value);

          key = htmlUrlEscGeoCityPattern;
          value = tool.html(tool.url(city));
          macros.add(key);
          macroSubstitutes.add(value);

          // GeoState
          Integer stateId = (geo == null) ? null : getAnyId(geo.getGeoStateIds());
          ThreadLocalLogger.debug("stateId = " + stateId);
          String state = "";
          if (stateId != null) {
            try {
              GeoState geoState = geoStateRepository.getGeoState(stateId);
              if (geoState != null) {
                state = geoState.getName();
              } else {
                ThreadLocalLogger.debug("GeoStateId not found in repository");
              }
            } catch (RepositoryException e) {
              ThreadLocalLogger.debugException(e);
            }
          }
          key = htmlEscGeoStatePattern;
          value = tool.html(state);
          macros.add(key);
          macroSubstitutes.add(value);

          key = jsEscGeoStatePattern;
          value = tool.jsInline(state);
          macros.add(key);
          macroSubstitutes.add(value);

          key = htmlUrlEscGeoStatePattern;
          value = tool.html(tool.url(state));
          macros.add(key);
          macroSubstitutes.add(value);

          // Country-Code
          Carrier carrier = (Carrier) task.getGarbage(carrierKey);
          // The country code comes from the carrier rather than the geo response, despite its
          // `$GEO_CC` macro name.
          String cc = (carrier != null) ? String.valueOf(carrier.getCountryCode()) : "";
          key = geoCcPattern;
          value = cc;
          macros.add(key);
          macroSubstitutes.add(value);

          // Replace the macros
          String[] stringKeys = macros.toArray(new String[macros.size()]);
          String[] stringValues = macroSubstitutes.toArray(new String[macroSubstitutes.size()]);
          // `replaceEach` scans the tag once, so text inserted for one macro is never scanned
          // again for other macros. A null tag comes back as null.
          adTag = StringUtils.replaceEach(adTag, stringKeys, stringValues);

          // Set the thirdPartAdTag back
          runtimeAdInfo.setAdInfo(thirdPartyAdTagKey, adTag);
        }
      }
    } finally {
      // Runs even when an ad throws, so the logger binding never outlives this call.
      ThreadLocalLogger.remove();
    }
  }

  /**
   * Maps ids 1, 2 and 3 to smart phone, feature phone and tablet. Every other id, including 0 and
   * negatives, falls through to connected device.
   */
  private String getHandsetTypeFromId(int deviceTypeId) {
    String deviceType;
    switch (deviceTypeId) {
      case 1:
        deviceType = SMART_PHONE;
        break;
      case 2:
        deviceType = FEATURE_PHONE;
        break;
      case 3:
        deviceType = TABLET;
        break;
      default:
        deviceType = CONNECTED_DEVICE;
        break;
    }
    return deviceType;
  }

  /**
   * Returns the first element in iteration order, or null for a null or empty list. A list whose
   * first element is null also yields null, which callers treat as absent.
   */
  private Integer getAnyId(List<Integer> ids) {
    if (ids == null || ids.isEmpty()) {
      return null;
    }
    Iterator<Integer> it = ids.iterator();
    return it.next();
  }

  private String getNamespace() {
    // `nextInt(10000)` already returns 0 to 9999, so the prefix ranges from "im_0_" to "im_9999_".
    // Two ads can draw the same number.
    return "im_" + Math.abs(ThreadLocalRandom.current().nextInt(10000)) + "_";
  }

  @Override
  public String getInstanceName() {
    // The name given to `init`. It stays null until `init` has run.
    return workerName;
  }

}
