/*
 * Builds, for every ad chosen for a request, a signed click URL and a signed beacon URL and stores
 * them on the ad. init reads the task-data keys, URL prefixes and secret-key versions from
 * configuration, and resolves the carrier, crypto-hash and DNS-exception repositories by their
 * configured names. work then reads site, handset, carrier, user and uid data from the task and
 * appends them as slash-separated path segments, mostly in base 36, then signs the path with a
 * versioned key. The uid segment is a JSON map whose values pass through getHashedValue;
 * getEncodedJson encodes it and getDegradedMap shrinks it when it is too long. formClickURL and
 * formBeaconURL then choose the host prefix for the carrier's country.
 */
package com.inmobi.adserve.adoutput;

import com.google.gson.Gson;
import com.inmobi.adserve.adoutput.repository.DnsExceptionRepository;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.core.Worker;
import com.inmobi.phoenix.data.RepositoryLocator;
import com.inmobi.phoenix.entity.Carrier;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.handset.Handset;
import com.inmobi.phoenix.entity.metricmanager.MetricEvent;
import com.inmobi.phoenix.entity.site.RuntimeSiteInfo;
import com.inmobi.phoenix.entity.site.Site;
import com.inmobi.phoenix.exception.InitializationException;
import com.inmobi.phoenix.exception.RepositoryException;
import com.inmobi.phoenix.logging.DebugLogger;
import com.inmobi.phoenix.repository.ccid.CcidRepository;
import com.inmobi.phoenix.repository.security.CryptoHashGenerator;
import com.inmobi.phoenix.repository.security.CryptoHashRepository;
import com.inmobi.phoenix.terminationcodes.TerminationCode;
import com.inmobi.phoenix.terminationcodes.TerminationUtils;
import com.inmobi.phoenix.util.PropertiesUtil;
import com.inmobi.phoenix.util.metricmanager.MetricManagerUtility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds only configuration and repository references set in init; every per-request value lives in
 * local variables of work or on the task and its ads.
 */
public class ClickUrlV3Maker implements Worker {

	/**
	 * Placeholder used for the uid segment when the map is empty or still over 800 characters
	 * after degrading, for the lat-long segment when none was sent, and as getHashedValue's result
	 * when MD5 is unavailable.
	 */
	private static final String DEFAULT_UDID_VALUE = "x";
	private static final String URL_PATH_SEP = "/";
	/**
	 * First segment of every path suffix; it is followed by the CPC marker "/t" or by "/b" for
	 * every other market place.
	 */
	private static final String URL_VERSION_INIT_STR = URL_PATH_SEP + "B";
	private static final String URL_MARKER_CPC = URL_PATH_SEP + "t";
	private static final String URL_MARKER_CPM = URL_PATH_SEP + "b";
	private static final String DEFAULT_IM_SDK = "-1";
	/**
	 * Besides telling the click path from the beacon path, these two values also encode the
	 * billable-demography flag.
	 */
	private static final String CLICK = "1", BEACON = "0";
	private static final String IS_TEST = "1", IS_NOT_TEST = "0";
	private static final String RTB_SUPPLY = "rtb";
	private static final String NON_RTB_SUPPLY = "nw";
	private static String PROTOCOL = "http://";
	private static String PATH_PREFIX = "/c.asm";

	/**
	 * Country id that formClickURL treats specially; it is parsed with Integer.parseInt, so a
	 * non-numeric setting makes init throw a NumberFormatException.
	 */
	private int endPoint;
	private String endPointPrefix;

	private String carrierObjectKey;
	private String handsetObjectKey;
	private String siteObjectKey;
	private String runtimeSiteObjectKey;
	private String selectedAdsKey;
	private String impressionIdKey;
	private String encodedUdIdKey;
	private String clickURLOutputKey;
	private String clickURLPrefix, beaconURLPrefix;
	/**
	 * The numeric version selects the signing key from cryptoRepository, and its base 36 form is
	 * written into the path before signing, e.g. version 40 is written as "14".
	 */
	private Long clickURLHashingSecretKeyVersion;
	private String clickURLHashingSecretKeyVersionBase36;
	private Long clickURLHashingSecretKeyTestModeVersion;
	private String clickURLHashingSecretKeyTestModeVersionBase36;
	private String testModeHeaderKey;
	private String instanceName;
	private CcidRepository carrierRepository;
	private CryptoHashRepository cryptoRepository;
	private DnsExceptionRepository dnsExceptionRepository;
	private String isBillableDemogKey;
	private String userParamsMapKey;
	private String userGenderKey;
	private String userAgeKey;
	private String userLocationKey;
	private String adInfoMarketPlaceKey;
	private String metricEventListKey;
	private String terminationReasonsKey;
	private String imSdkKey;
	private String beaconURLOutputKey;
	private String impressionTrackerUrlListKey;
	private String rawUidParamsKey;
	private String supplyConstraintsKey;
	/**
	 * Uppercased uid keys whose values getHashedValue passes through without hashing.
	 */
	private Set<String> unhashable = new HashSet<>();
	/**
	 * Order in which uid types are tried; the entries are trimmed and uppercased inside work for
	 * each ad, not here.
	 */
	private List<String> uidTypesPriorityList;
	/**
	 * Uppercased uid aliases; filtering uidTypesPriorityList through this set gives the order used
	 * to pick the UDID value.
	 */
	private Set<String> uidAliasSet = new HashSet<>();
	private String isTestRequestKey;
	private String selectedSegmentIdKey;
	private String isLatLongPresentInReqKey;
	private String unencryptedLatlongKey;
	private String creativeEntityKey;

	public String getInstanceName() {
		return instanceName;
	}

	@SuppressWarnings("rawtypes")
    @Override
	public Collection<String> getRequiredRepositoryList(Logger logger) {
		return null;
	}

	@Override
	public void init(Logger logger, Configuration configuration,
			String instanceName, RepositoryLocator repositoryLocator)
			throws InitializationException {
		if (null == logger || null == configuration || null == instanceName
				|| null == repositoryLocator) {
			throw new InitializationException(
					"null as a value for any input parameters is not acceptable by init method.");
		}
		this.instanceName = instanceName;

		carrierObjectKey = PropertiesUtil.getStringRequired(configuration,
				"carrierObjectKey");
		endPoint = Integer.parseInt(PropertiesUtil.getStringRequired(
				configuration, "endPoint"));
		endPointPrefix = PropertiesUtil.getStringRequired(configuration,
				"endPointPrefix");
		handsetObjectKey = PropertiesUtil.getStringRequired(configuration,
				"handsetObjectKey");
		runtimeSiteObjectKey = PropertiesUtil.getStringRequired(configuration,
				"runtimeSiteObjectKey");
		selectedAdsKey = PropertiesUtil.getStringRequired(configuration,
				"selectedAdsKey");
		impressionIdKey = PropertiesUtil.getStringRequired(configuration,
				"impressionIdKey");
		encodedUdIdKey = PropertiesUtil.getStringRequired(configuration,
				"encodedUdIdKey");
		clickURLOutputKey = PropertiesUtil.getStringRequired(configuration,
				"clickURLOutputKey");
		clickURLPrefix = PropertiesUtil.getStringRequired(configuration,
				"clickURLPrefix");
		beaconURLPrefix = PropertiesUtil.getStringRequired(configuration,
				"beaconURLPrefix");
		testModeHeaderKey = PropertiesUtil.getStringRequired(configuration,
				"testModeHeaderKey");
		isBillableDemogKey = PropertiesUtil.getStringRequired(configuration,
				"isBillableDemogKey");

		// The numeric version is kept for the repository lookup, and the base 36 text is computed
		// once here so that work only appends it.
		clickURLHashingSecretKeyVersion = configuration
				.getLong("clickURLHashingSecretKeyVersion");
		clickURLHashingSecretKeyVersionBase36 = Long.toString(
				clickURLHashingSecretKeyVersion, 36);

		clickURLHashingSecretKeyTestModeVersion = configuration
				.getLong("clickURLHashingSecretKeyTestModeVersion");

		clickURLHashingSecretKeyTestModeVersionBase36 = Long.toString(
				clickURLHashingSecretKeyTestModeVersion, 36);
		userParamsMapKey = PropertiesUtil.getStringRequired(configuration,
				"userParamsMapKey");
		userAgeKey = PropertiesUtil.getStringRequired(configuration,
				"userAgeKey");
		userGenderKey = PropertiesUtil.getStringRequired(configuration,
				"userGenderKey");
		userLocationKey = PropertiesUtil.getStringRequired(configuration,
				"userLocationKey");
		imSdkKey = PropertiesUtil.getStringRequired(configuration, "imSdkKey");
		adInfoMarketPlaceKey = PropertiesUtil.getStringRequired(configuration,
				"adInfoMarketPlaceKey");
		selectedSegmentIdKey = PropertiesUtil.getStringRequired(configuration,
				"selectedSegmentIdKey");
		metricEventListKey = PropertiesUtil.getStringRequired(configuration,
				"metricEventListKey");
		terminationReasonsKey = PropertiesUtil.getStringRequired(configuration,
				"terminationReasonsKey");

		// Both versions are written into the path, so requiring them to differ lets the version
		// segment show which key signed a URL.
		if (clickURLHashingSecretKeyTestModeVersion
				.equals(clickURLHashingSecretKeyVersion)) {
			throw new InitializationException(
					"The two secret keys, real and test, have same version");
		}

		String ccidRepositoryName = PropertiesUtil.getStringRequired(
				configuration, "ccidRepositoryName");

		// Each repository is looked up by its configured name and cast to the expected type; a
		// missing instance stops init instead of failing later inside work.
		carrierRepository = (CcidRepository) repositoryLocator
				.getRepositoryInstance(ccidRepositoryName);
		if (carrierRepository == null) {
			throw new InitializationException(
					"Carrier repository configured could not be located through repo locator");
		}

		String cryptoRepositoryName = PropertiesUtil.getStringRequired(
				configuration, "cryptoRepositoryName");

		cryptoRepository = (CryptoHashRepository) repositoryLocator
				.getRepositoryInstance(cryptoRepositoryName);
		if (cryptoRepository == null) {
			throw new InitializationException(
					"Could not locate cypto repository via repo locator");

		}
		String dnsExceptionRepositoryName = PropertiesUtil.getStringRequired(
				configuration, "dnsExceptionRepositoryName");

		dnsExceptionRepository = (DnsExceptionRepository) repositoryLocator
				.getRepositoryInstance(dnsExceptionRepositoryName);
		if (dnsExceptionRepository == null) {
			throw new InitializationException(
					"Could not locate dnsException repository via repo locator");

		}
		beaconURLOutputKey = PropertiesUtil.getStringRequired(configuration,
				"beaconURLOutputKey");

		impressionTrackerUrlListKey = PropertiesUtil.getStringRequired(
				configuration, "impressionTrackerUrlListKey");

		rawUidParamsKey = PropertiesUtil.getStringRequired(configuration,
				"rawUidParamsKey");
		supplyConstraintsKey = PropertiesUtil.getStringRequired(configuration,
				"supplyConstraintsKey");
		List<String> unhashableKeys = Arrays.asList(configuration
				.getStringArray("unhashableKey"));
		isTestRequestKey = PropertiesUtil.getStringRequired(configuration,
				"isTestRequestKey");
		isLatLongPresentInReqKey = PropertiesUtil.getStringRequired(
				configuration, "isLatLongPresentInReqKey");
		unencryptedLatlongKey = PropertiesUtil.getStringRequired(configuration,
				"unencryptedLatlongKey");
		creativeEntityKey = PropertiesUtil.getStringRequired(configuration,
				"creativeEntityKey");
		// Trimmed and uppercased because work compares these against uid keys that it uppercases
		// the same way.
		for (String key : unhashableKeys) {
			unhashable.add(key.trim().toUpperCase());
		}

		uidTypesPriorityList = Arrays.asList(configuration
				.getStringArray("uidTypesPriorityList"));
		List<String> uidAlias = Arrays.asList(configuration
				.getStringArray("uidAlias"));

		for (String alias : uidAlias) {
			uidAliasSet.add(alias.trim().toUpperCase());
		}

	}

	@Override
	public boolean isTerminatedAcceptable() {
		return false;
	}

	public String formClickURL(final int countryId, final String suffix) {
		String clickURL = null;

		if (countryId == endPoint) {
			final StringBuilder clickUrlBuilder = new StringBuilder(PROTOCOL)
					.append(endPointPrefix).append(PATH_PREFIX).append(suffix);
			return clickUrlBuilder.toString();
		} else {

			final String prefix = dnsExceptionRepository
					.getFromClickMap(countryId);
			if (null != prefix) {
				clickURL = prefix + suffix;
			} else {
				clickURL = clickURLPrefix + suffix;
			}
		}
		return clickURL;
	}

	/**
	 * Same lookup as formClickURL but against the beacon map, with beaconURLPrefix as the default;
	 * beacons have no endPoint special case.
	 */
	public String formBeaconURL(final int countryId, final String suffix) {
		String beaconUrl = null;

		final String prefix = dnsExceptionRepository
				.getFromBeaconMap(countryId);
		if (null != prefix) {
			beaconUrl = prefix + suffix;
		} else {
			beaconUrl = beaconURLPrefix + suffix;
		}
		return beaconUrl;
	}

	@Override
	public void work(final Task task) {
		// The ip file version segment below is computed once per task and appended to every ad's
		// path.
		final DebugLogger logger = task.getTaskLogger();
		// Get the version number and convert it to base 36
		final StringBuilder ipFileVersion = new StringBuilder(URL_PATH_SEP)
				.append(Long.toString(carrierRepository.getIpFileVersion(), 36));
		// The metric and termination lists are created when absent and written back to the task
		// before the no-ads return, so later steps always find both lists, even when nothing is
		// filled.
		final List<MetricEvent> listMetricEvent = MetricManagerUtility
				.createNewOrReturnEventListIfNotPresent(
						task.getGarbage(metricEventListKey), logger);

		task.putGarbage(metricEventListKey, listMetricEvent);

		final List<TerminationCode> terminationReasons = TerminationUtils
				.createNewIfNull((List<TerminationCode>) task
						.getGarbage(terminationReasonsKey));

		task.putGarbage(terminationReasonsKey, terminationReasons);

		final List<RuntimeAdInfo> selectedAds = (List<RuntimeAdInfo>) task.getGarbage(selectedAdsKey);

		// With no selected ads the method returns without setting any URL.
		if (null == selectedAds || selectedAds.isEmpty()) {
			logger.debug("There are no selected ads for the task. Putting out no fill response.");
			return;
		}

		// These task values are read once and shared by all ads. Site, handset and carrier are
		// dereferenced for every ad, and isTestRequest is unboxed later, so each of them must be
		// present whenever there is at least one ad.
		final RuntimeSiteInfo runtimeSiteInfo = (RuntimeSiteInfo) task
				.getGarbage(runtimeSiteObjectKey);
		final Site site = runtimeSiteInfo.getSite();
		final Handset handset = (Handset) task.getGarbage(handsetObjectKey);
		final Carrier carrier = (Carrier) task.getGarbage(carrierObjectKey);
		final Map<String, String> userParamsMap = (Map<String, String>) task
				.getGarbage(userParamsMapKey);
		final String imSdk = (String) task.getGarbage(imSdkKey);
		final Boolean isTestRequest = (Boolean) task
				.getGarbage(isTestRequestKey);

		// Each ad gets its own click and beacon suffix. The two share every segment up to the
		// tier, then diverge at the click/beacon flag, so their signatures differ.
		for (final RuntimeAdInfo selectedAd : selectedAds) {
			final String impressionId = (String) selectedAd
					.getAdInfo(impressionIdKey);

			final AdGroup.MarketPlace marketPlace = (AdGroup.MarketPlace) selectedAd
					.getAdInfo(adInfoMarketPlaceKey);

			// Click URL init
			final StringBuilder adUrlSuffix = new StringBuilder(300);
			// Beacon URL init
			final StringBuilder beaconUrlSuffix = new StringBuilder(300);

			// An ad without the flag is treated as billable and gets "1" in the billable segment.
			Boolean isBillableDemog = (Boolean) selectedAd
					.getAdInfo(isBillableDemogKey);

			if (null == isBillableDemog) {
				isBillableDemog = true;
			}

			adUrlSuffix.append(URL_VERSION_INIT_STR);

			// Only CPC ads get "/t"; every other market place, including a null one, gets "/b".
			if (marketPlace == AdGroup.MarketPlace.CPC) {
				adUrlSuffix.append(URL_MARKER_CPC);

			} else {
				adUrlSuffix.append(URL_MARKER_CPM);
			}

			// Add the site id base 36
			adUrlSuffix.append(URL_PATH_SEP).append(site.getIdBase36());

			// Add the handset id base 36
			adUrlSuffix.append(URL_PATH_SEP).append(handset.getIdBase36());

			// Add the ip file version
			adUrlSuffix.append(ipFileVersion);

			// Add the country id base 36
			adUrlSuffix.append(URL_PATH_SEP).append(
					carrier.getCountryIdBase36());

			// Add the carrier id base 36
			adUrlSuffix.append(URL_PATH_SEP).append(
					carrier.getCarrierIdBase36());

			// Add the gender info
			adUrlSuffix.append(URL_PATH_SEP);
			// Gender falls back to "u" when there is no user map or no gender entry; a present
			// value is copied as it is.
			String gender = "u";
			if (null != userParamsMap) {
				final String genderString = userParamsMap.get(userGenderKey);
				if (null != genderString) {
					gender = genderString;
				}
			}
			adUrlSuffix.append(gender);

			// Add user age
			adUrlSuffix.append(URL_PATH_SEP);
			// Age is written in base 36, so "25" becomes "p"; a missing or non-numeric age gives
			// "0".
			int age = 0;
			if (null != userParamsMap) {
				final String ageString = userParamsMap.get(userAgeKey);
				if (null != ageString) {
					try {
						age = Integer.parseInt(ageString);
					} catch (NumberFormatException ex) {
						logger.info("Invalid user age = "
								+ userParamsMap.get(userAgeKey));
					}
				}
			}
			adUrlSuffix.append(Long.toString(age, 36));

			// user location
			adUrlSuffix.append(URL_PATH_SEP);
			// Location follows the same rule as age, e.g. "100" becomes "2s"; input that cannot be
			// parsed is logged and written as 0.
			int location = 0;
			if (null != userParamsMap) {
				final String locationString = userParamsMap.get(userLocationKey);
				if (null != locationString) {
					try {
						location = Integer.parseInt(locationString);

					} catch (NumberFormatException ex) {
						logger.info("Invalid user location = " + locationString);
					}
				}
			}
			adUrlSuffix.append(Long.toString(location, 36));

			// billable demography flag
			adUrlSuffix.append(URL_PATH_SEP);
			final String billable = isBillableDemog ? CLICK : BEACON;
			adUrlSuffix.append(billable);

			// Add the u-id map
			adUrlSuffix.append(URL_PATH_SEP);

			// The raw uid map comes from the task and supplyConstraints from the ad, and both are
			// iterated without a null check, so both must be present. The uid keys are uppercased
			// so that lookups match the uppercased priority list, aliases and unhashable set.
			final Map<String, String> uidParams = (Map<String, String>) task
					.getGarbage(rawUidParamsKey);
			if (logger.isDebugEnabled()) {
				logger.debug("rawUid: " + uidParams + " supplyConstraintsKey:"
						+ supplyConstraintsKey);
			}
			final ArrayList<String> supplyConstraints = (ArrayList<String>) selectedAd
					.getAdInfo(supplyConstraintsKey);
			Map<String, String> uidParamsUpperCase = new HashMap<String, String>();
			for (String key : uidParams.keySet()) {
				uidParamsUpperCase.put(key.trim().toUpperCase(),
						uidParams.get(key));
			}
			Map<String, String> clickUidMap = new HashMap<String, String>();
			String udIdVal = null;
			// Builds the uppercased priority list and, from it, the subset of alias types in the
			// same order; that subset supplies the UDID value.
			ArrayList<String> udidPriorityList = new ArrayList<>();
			ArrayList<String> uidPriorityListUpperCase = new ArrayList<>();
			for (String type : uidTypesPriorityList) {
				type = type.trim().toUpperCase();
				uidPriorityListUpperCase.add(type);
				if (uidAliasSet.contains(type)) {
					udidPriorityList.add(type);
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("uidAliasSet: " + uidAliasSet + "; ");

			}
			// Picks the "UID" entry. Supply constraints are tried in order, and the first one that
			// yields a value wins: "o1" looks up "O1", "u-id" takes the first alias from
			// udidPriorityList that is present, and any other constraint looks up its own
			// uppercased name. A constraint that finds nothing lets the next one be tried.
			String value = null, uidsKey = null;
			if (!supplyConstraints.isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Supply constraints for the adgroup is not empty");

				}
				for (String supConst : supplyConstraints) {
					if (supConst.equalsIgnoreCase("o1")
							&& (clickUidMap == null || clickUidMap.isEmpty())) {

						if (logger.isDebugEnabled()) {
							logger.debug("supply constraint is o1, putting this value in ClickUidMap");

						}
						if (null != (value = uidParamsUpperCase.get("O1"))) {
							value = getHashedValue(value, "O1");
							clickUidMap.put("UID", value);
							break;
						}
					} else if (supConst.equalsIgnoreCase("u-id")
							&& (clickUidMap == null || clickUidMap.isEmpty())) {
						if (logger.isDebugEnabled()) {
							logger.debug("supply constraint is u-id, putting the u-id aliases according to the priority list in the ClickUidMap ");
						}
						// This break leaves only the alias loop. The outer loop keeps going, but
						// every branch needs an empty map, so no later constraint overwrites UID.
						for (String udidPriorityKey : udidPriorityList) {
							if (null != (value = uidParamsUpperCase
									.get(udidPriorityKey))) {
								value = getHashedValue(value, udidPriorityKey);
								clickUidMap.put("UID", value);
								break;
							}

						}

					} else if (null != (value = uidParamsUpperCase.get(supConst
							.toUpperCase()))
							&& (clickUidMap == null || clickUidMap.isEmpty())) {
						if (logger.isDebugEnabled()) {
							logger.debug("supply constraint is" + supConst
									+ "putting the corresponding value in Click Url ");

						}

						value = getHashedValue(value, supConst.toUpperCase());

						clickUidMap.put("UID", value);
						break;

					}

				}
			} else {

				// Without supply constraints, the first priority type present in the uid map
				// supplies UID, and its name is kept in uidsKey for getDegradedMap; if no type is
				// present, UID is not set.
				for (String type : uidPriorityListUpperCase) {
					value = uidParamsUpperCase.get(type);
					// check if uid value is present in map
					if (value != null) {
						uidsKey = type;
						break;
					}
				}
				if (null != value) {
					if (logger.isDebugEnabled()) {
						logger.debug("Supply constraint is empty so sending the selected u-id of the u-id-map");
					}
					value = getHashedValue(value, uidsKey.toUpperCase());

					clickUidMap.put("UID", value);
				}

			}
			// Adds the UDID entry and a copy of every raw uid except "U-ID-S" and "U-ID-ADT". The
			// UDID lookup runs once some key belongs to the priority list, and then takes the
			// first alias in udidPriorityList that is present, whatever key is being visited; once
			// UDID is set it is not looked up again.
			for (String key : uidParamsUpperCase.keySet()) {
				if (uidPriorityListUpperCase.contains(key)
						&& null == clickUidMap.get("UDID")) {
					for (String priorityKey : udidPriorityList) {
						if (null != (value = uidParamsUpperCase
								.get(priorityKey))) {
							value = getHashedValue(value, priorityKey);
							clickUidMap.put("UDID", value);
							if (logger.isDebugEnabled()) {
								logger.debug("Putting  " + "{UDID:" + value
										+ "}");
							}
							break;
						}
					}

				}

				// Keys were uppercased, so the case-insensitive comparison matches "U-ID-S" and
				// "U-ID-ADT". Each copied value is hashed under its own key, so an entry copied
				// under UID's source key holds the same hash as UID.
				if (!key.equalsIgnoreCase("u-id-s")
						&& !key.equalsIgnoreCase("u-id-adt")
						&& null != (value = uidParamsUpperCase.get(key))) {

					value = getHashedValue(value, key);
					clickUidMap.put(key, value);

					if (logger.isDebugEnabled()) {
						logger.debug("Putting " + "{" + key + ":" + value
								+ "}");
					}
				}

			}

			// The map is encoded as URL-safe base64 JSON. Over 800 characters it is rebuilt by
			// getDegradedMap, and if that is still over 800 the placeholder "x" is used, which
			// keeps the segment bounded.
			if (null != clickUidMap && !clickUidMap.isEmpty()) {

				// Getting the Encoded Json from click uid map
				udIdVal = getEncodedJson(clickUidMap, logger);
				if (udIdVal.length() > 800) {
					// Getting the Degraded map if records size exceeds 800
					udIdVal = getDegradedMap(clickUidMap, supplyConstraints,
							uidsKey == null ? null : uidsKey.toUpperCase(), logger);

					if (udIdVal.length() > 800) {

						udIdVal = DEFAULT_UDID_VALUE;

					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("The value to be sent to the click server for u-id map is : "
							+ udIdVal);

				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("The Map to be sent to click is empty so sending the default value");

				}
				udIdVal = DEFAULT_UDID_VALUE;

			}

			adUrlSuffix.append(udIdVal);
			// Written to the task for each ad, so after the loop the task keeps the last ad's
			// value.
			task.putGarbage(encodedUdIdKey, udIdVal);

			adUrlSuffix.append(URL_PATH_SEP).append(impressionId)
					.append(URL_PATH_SEP);

			// An empty or missing SDK value is written as "-1".
			if (!StringUtils.isEmpty(imSdk)) {
				adUrlSuffix.append(imSdk);
			} else {
				adUrlSuffix.append(DEFAULT_IM_SDK);
			}
			adUrlSuffix.append(URL_PATH_SEP);

			// selected segment id
			if (task.getGarbage(selectedSegmentIdKey) != null) {

				// The segment id is written in base 36, e.g. 1000 becomes "rs"; without one the
				// segment is "0".
				adUrlSuffix.append(Integer.toString(
						(Integer) task.getGarbage(selectedSegmentIdKey), 36));
			} else {
				adUrlSuffix.append(Integer.toString(0));

			}
			adUrlSuffix.append(URL_PATH_SEP);
			// add the tier info

			Integer tierInfo = selectedAd.getTierInfo();
			// The tier is written in decimal, unlike most segments, with "-1" when the ad has
			// none.
			if (null != tierInfo) {
				adUrlSuffix.append(tierInfo.toString());
			} else {
				adUrlSuffix.append("-1");
			}
			adUrlSuffix.append(URL_PATH_SEP);

			// The beacon suffix copies everything built so far; from here both builders receive
			// the same segments, except the "1"/"0" flag appended next.
			beaconUrlSuffix.append(adUrlSuffix.toString());
			adUrlSuffix.append(CLICK);
			beaconUrlSuffix.append(BEACON);
			adUrlSuffix.append(URL_PATH_SEP);
			beaconUrlSuffix.append(URL_PATH_SEP);

			// is click test request
			if (isTestRequest) {
				adUrlSuffix.append(IS_TEST);
				beaconUrlSuffix.append(IS_TEST);
			} else {
				adUrlSuffix.append(IS_NOT_TEST);
				beaconUrlSuffix.append(IS_NOT_TEST);
			}
			// The lat-long segment holds the unencrypted value only when the task says the request
			// carried one; otherwise, and also when the flag is absent, it is "x".
			boolean isLatLongPresentInReq = false;

			String latlonval = DEFAULT_UDID_VALUE;
			if (task.getGarbage(isLatLongPresentInReqKey) != null) {
				isLatLongPresentInReq = (Boolean) task
						.getGarbage(isLatLongPresentInReqKey);
			}
			if (isLatLongPresentInReq) {
				latlonval = (String) task.getGarbage(unencryptedLatlongKey);
				if (logger.isDebugEnabled()) {
					logger.debug("LatLong added to click url is : " + latlonval);
				}
			}
			adUrlSuffix.append(URL_PATH_SEP);
			beaconUrlSuffix.append(URL_PATH_SEP);
			adUrlSuffix.append(latlonval);
			beaconUrlSuffix.append(latlonval);

			// Every ad must carry a creative entity, since its id is dereferenced directly.
			final CreativeEntity creativeEntity = (CreativeEntity) selectedAd
					.getAdInfo(creativeEntityKey);
			final String creativeId = creativeEntity.getCreativeId().toString();
			adUrlSuffix.append(URL_PATH_SEP);
			beaconUrlSuffix.append(URL_PATH_SEP);
			adUrlSuffix.append(creativeId);
			beaconUrlSuffix.append(creativeId);

			// Add the is RTB flag
			adUrlSuffix.append(URL_PATH_SEP);
			beaconUrlSuffix.append(URL_PATH_SEP);

			if (runtimeSiteInfo.isRtbSite()) {
				adUrlSuffix.append(RTB_SUPPLY);
				beaconUrlSuffix.append(RTB_SUPPLY);
			} else {
				adUrlSuffix.append(NON_RTB_SUPPLY);
				beaconUrlSuffix.append(NON_RTB_SUPPLY);
			}

			adUrlSuffix.append(URL_PATH_SEP);
			beaconUrlSuffix.append(URL_PATH_SEP);

			// add the hash secret key version
			try {

				// Any value under testModeHeaderKey selects the test key. The version segment is
				// appended before signing, so the signed text is the whole suffix from "/B" up to
				// and including the version, and the signature follows after one more "/".
				if (task.getGarbage(testModeHeaderKey) == null) {

					adUrlSuffix.append(clickURLHashingSecretKeyVersionBase36);
					beaconUrlSuffix
							.append(clickURLHashingSecretKeyVersionBase36);

					// The generator is looked up by the numeric version, and the same generator
					// signs both suffixes.
					final CryptoHashGenerator cryptoGenerator = (CryptoHashGenerator) cryptoRepository
							.query(clickURLHashingSecretKeyVersion);

					final String clickUrlHash = cryptoGenerator
							.sign(adUrlSuffix.toString());
					final String beaconUrlHash = cryptoGenerator
							.sign(beaconUrlSuffix.toString());

					if (logger.isDebugEnabled()) {
						logger.debug("TestModeHeaderKey is null");
						logger.debug("Click url being hashed is : "
								+ adUrlSuffix);
						logger.debug("Calculated hash     : " + clickUrlHash);

						logger.debug("beacon url being hashed is : "
								+ beaconUrlSuffix);
						logger.debug("Calculated hash     : " + beaconUrlHash);

						logger.debug("clickURLHashingSecretKeyVersion : "
								+ clickURLHashingSecretKeyVersion);
						logger.debug("clickURLHashingSecretKeyVersionBase36 : "
								+ clickURLHashingSecretKeyVersionBase36);

					}

					// Nothing is appended after the signature, so the hash is always the last
					// segment.
					adUrlSuffix.append(URL_PATH_SEP);
					beaconUrlSuffix.append(URL_PATH_SEP);

					adUrlSuffix.append(clickUrlHash);
					beaconUrlSuffix.append(beaconUrlHash);

				} else {

					adUrlSuffix
							.append(clickURLHashingSecretKeyTestModeVersionBase36);
					beaconUrlSuffix
							.append(clickURLHashingSecretKeyTestModeVersionBase36);
					final CryptoHashGenerator cryptoGenerator = (CryptoHashGenerator) cryptoRepository
							.query(clickURLHashingSecretKeyTestModeVersion);
					final String clickUrlHash = cryptoGenerator
							.sign(adUrlSuffix.toString());
					final String beaconUrlHash = cryptoGenerator
							.sign(beaconUrlSuffix.toString());

					if (logger.isDebugEnabled()) {
						logger.debug("Click url being hashed is : "
								+ adUrlSuffix);
						logger.debug("Calculated hash     : " + clickUrlHash);

						logger.debug("beacon url being hashed is : "
								+ beaconUrlSuffix);
						logger.debug("Calculated hash     : " + beaconUrlHash);

						logger.debug("clickURLHashingSecretKeyVersion : "
								+ clickURLHashingSecretKeyVersion);
						logger.debug("clickURLHashingSecretKeyVersionBase36 : "
								+ clickURLHashingSecretKeyVersionBase36);

					}
					adUrlSuffix.append(URL_PATH_SEP);
					beaconUrlSuffix.append(URL_PATH_SEP);
					adUrlSuffix.append(clickUrlHash);
					beaconUrlSuffix.append(beaconUrlHash);
				}

			} catch (final RepositoryException e) {
				// A lookup failure ends work for the whole task, not just this ad: ads already
				// handled keep their URLs, the rest get none, and the failure is recorded in both
				// shared lists.
				logger.error(
						"Error while creating url hash - terminating request.",
						e);
				listMetricEvent
						.add(new MetricEvent(
								MetricManagerUtility.MetricReason.ClickUrlV3Maker_INCRRE.ordinal()));
				terminationReasons.add(TerminationCode.INCRRE);
				return;
			}

			// Both URLs use the carrier's country id to pick their host prefix.
			final String clickUrl = formClickURL(carrier.getCountryId(),
					adUrlSuffix.toString());
			final String beaconUrlOutput = formBeaconURL(carrier.getCountryId(),
					beaconUrlSuffix.toString());
			
			// The impression tracker list holds a single entry, the beacon URL with "?m=18"
			// appended.
			final String metaAdImpressionTracker = beaconUrlOutput + "?m=18";

			final List<String> impressionTrackerUrlList = new ArrayList<>();
			impressionTrackerUrlList.add(metaAdImpressionTracker);

			if (logger.isDebugEnabled()) {

				logger.debug("Click url v3 formed for sending out is ["
						+ clickUrl + "]");
			}

			// Results are stored on the ad itself; the beacon URL goes under both
			// beaconURLOutputKey and the fixed "test-beacon" key.
			selectedAd.setAdInfo(clickURLOutputKey, clickUrl);
			selectedAd.setAdInfo(beaconURLOutputKey, beaconUrlOutput);
			selectedAd.setAdInfo(impressionTrackerUrlListKey, impressionTrackerUrlList);
			selectedAd.setAdInfo("test-beacon", beaconUrlOutput);
			
		}

	}

	// Creating degraded map if records size exceeds 800

	public String getDegradedMap(Map<String, String> clickUidMap,
			ArrayList<String> supplyConstraints, String uidsKey,
			DebugLogger logger) {

		// With supply constraints, keeps UID, UDID when present, and every entry whose key equals
		// an uppercased constraint; for example, constraint "o1" keeps an "O1" entry. Without
		// constraints, keeps UID and the chosen source key, both mapped to the value stored under
		// uidsKey; a null uidsKey or one absent from the map leaves the result empty.
		Map<String, String> degradedMap = new HashMap<String, String>();
		if (!supplyConstraints.isEmpty()) {
			degradedMap.put("UID", clickUidMap.get("UID"));
			if (clickUidMap.keySet().contains("UDID")) {
				degradedMap.put("UDID", clickUidMap.get("UDID"));
			}
			for (String supConst : supplyConstraints) {

				if (clickUidMap.keySet().contains(supConst.toUpperCase())) {
					degradedMap.put(supConst.toUpperCase(),
							clickUidMap.get(supConst.toUpperCase()));

				}
			}

		} else {
			String value = null;
			if (null != uidsKey
					&& null != (value = clickUidMap.get(uidsKey))) {
				degradedMap.put("UID", value);
				degradedMap.put(uidsKey, value);

			}
		}

		String temp;

		// An empty result becomes "x" rather than an encoding of an empty map.
		if (!degradedMap.isEmpty()) {
			temp = getEncodedJson(degradedMap, logger);
		} else {
			temp = DEFAULT_UDID_VALUE;
		}
		return temp;
	}

	// Encoding the map as url safe base64 json

	public String getEncodedJson(Map<String, String> clickUidMap,
			DebugLogger logger) {

		// Serializes with Gson, base64-encodes the JSON's default-charset bytes, then swaps "+"
		// for "-", "/" for "_" and "=" for "~" so the text fits in one path segment; for example,
		// "ab+/c=" becomes "ab-_c~".
		Gson gson = new Gson();
		String temp = gson.toJson(clickUidMap);
		if (logger.isDebugEnabled()) {
			logger.debug("The Json from Click uid map is " + temp);

		}

		byte[] unEncoded = temp.getBytes();

		String encoded = new String(Base64.encodeBase64(unEncoded));

		if (logger.isDebugEnabled()) {
			logger.debug("The encoded json is : " + encoded);
		}
		temp = encoded.replaceAll("\\+", "-").replaceAll("\\/", "_")
				.replaceAll("=", "~");

		if (logger.isDebugEnabled()) {
			logger.debug("The url safe encoded json is : " + temp);
		}
		return temp;

	}

	/**
	 * Returns the value unchanged when its key is in the unhashable set or the value already has
	 * 32 characters, the length of an MD5 hex digest. Otherwise it returns the lowercase hex MD5
	 * of the value's default-charset bytes, so hashing twice gives the same result. The key must
	 * already be uppercased to match the set.
	 */
	public String getHashedValue(String value, String key) {
		if (!unhashable.contains(key) && 32 != value.length()) {
			// digesting the uid value with MD5
			byte[] uidStoredBytes = value.getBytes();
			MessageDigest hashingAlgorithmMd5;
			try {
				hashingAlgorithmMd5 = MessageDigest.getInstance("MD5");
				hashingAlgorithmMd5.reset();
				hashingAlgorithmMd5.update(uidStoredBytes);
				byte[] uidMessageDigest = hashingAlgorithmMd5.digest();
				StringBuilder hexString = new StringBuilder();
				// Each byte is masked to 0–255 and written as two hex digits, with a leading zero
				// for single digits; for example, 10 becomes "0a", so the digest is always 32
				// characters.
				for (byte anUidMessageDigest : uidMessageDigest) {
					final String hex = Integer.toHexString(0xFF
							& anUidMessageDigest);
					if (hex.length() == 1) {
						hexString.append('0');
					}
					hexString.append(hex);
				}
				value = hexString.toString();
			} catch (NoSuchAlgorithmException nsae) {
				// If MD5 is unavailable, the value is replaced by the placeholder "x".
				return DEFAULT_UDID_VALUE;
			}

		}
		return value;
	}
}
