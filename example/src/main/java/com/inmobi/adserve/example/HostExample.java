/*
 * Runs six adoutput workers over one Task, starting from command-line options. options merges
 * DEFAULTS with the arguments, later values winning, and configuration loads the file named by
 * "config" and applies the override options. The constructor builds the repositories and inits
 * each worker with its own settings subset. newTask fills the task and at most one selected ad
 * under keys taken from the formatter or from worker settings. run executes the workers in list
 * order, and print reports each ad's URLs and the formatted response. The UnifiedFormatter is both
 * the last worker and the source of most keys, so both roles must use the same instance.
 */
package com.inmobi.adserve.example;

import com.google.common.collect.ObjectArrays;
import com.inmobi.adserve.adoutput.AdCopyCreator;
import com.inmobi.adserve.adoutput.AdservePostUrlBuilder;
import com.inmobi.adserve.adoutput.AdservePrepareUrlBuilder;
import com.inmobi.adserve.adoutput.ClickUrlV3Maker;
import com.inmobi.adserve.adoutput.ThirdPartyAdTagsReplaceWorker;
import com.inmobi.adserve.adoutput.UnifiedFormatter;
import com.inmobi.adserve.adoutput.repository.DnsExceptionRepository;
import com.inmobi.adserve.creativetool.api.AdCreative;
import com.inmobi.adserve.creativetool.api.AdRequest;
import com.inmobi.adserve.creativetool.helper.AdGroupProvider;
import com.inmobi.adserve.creativetool.helper.AdResponseWriter;
import com.inmobi.adserve.creativetool.helper.RunTimeAdProvider;
import com.inmobi.adserve.creativetool.helper.SiteProvider;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.core.Worker;
import com.inmobi.phoenix.data.Repository;
import com.inmobi.phoenix.data.RepositoryLocator;
import com.inmobi.phoenix.entity.Carrier;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.adgroup.AdGroupTargeting;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeProperty;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.handset.Handset;
import com.inmobi.phoenix.entity.site.RuntimeSiteInfo;
import com.inmobi.phoenix.entity.site.Site;
import com.inmobi.phoenix.exception.InitializationException;
import com.inmobi.phoenix.logging.DebugLogger;
import com.inmobi.phoenix.repository.ccid.CcidRepository;
import com.inmobi.phoenix.repository.security.CryptoHashRepository;
import com.inmobi.phoenix.util.PropertiesUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Does the Phoenix host's part, which is not to be had: loads the repositories and inits the workers from one
 * properties file, builds one Task from the command line's key=value options and runs ClickUrlV3Maker,
 * AdservePrepareUrlBuilder, AdservePostUrlBuilder, AdCopyCreator, ThirdPartyAdTagsReplaceWorker and UnifiedFormatter
 * over it. The host's URL builder, which would replace macros between the two url builders, is not had either.
 * Options named Worker.* or Repository.* override a setting of the file; given empty, they leave it out.
 */
public final class HostExample {
  /**
   * A single logger serves both DebugLogger and every worker's init.
   */
  private static final Logger LOGGER = Logger.getLogger(HostExample.class);
  /**
   * Every option that newTask and selectedAd read has a default here, so those lookups never
   * return null. Empty defaults such as finalLanding, clickTrackers, supplyConstraints and latLong
   * mean "none". uid.* and user.* have no defaults, so without them their maps are empty.
   */
  private static final String[] DEFAULTS = {"config=example/host.properties", "format=html",
      "adCodeRequest=NON-JS", "adCodeLanguage=SPECS", "adCodeType=basic", "country=94", "countryCode=US",
      "os=android", "sdk=i360", "slot=320x50", "type=TEXT", "content=TEXT", "value=Get the %man% %phn% deal",
      "landing=http://shop.example/deal", "finalLanding=", "clickTrackers=", "supplyConstraints=",
      "boltAccepted=true", "cta=web", "placement=page", "target=_blank", "site=123",
      "ua=Mozilla/5.0 (Linux; Android 4.4)", "latLong=", "testMode=false", "testRequest=false", "noFill=false",
      "requestId=host-example-1"};

  private final Configuration config;
  /**
   * Declared before the workers list so the same instance can be placed last in it.
   */
  private final UnifiedFormatter unifiedFormatter = new UnifiedFormatter();
  private final List<Worker> workers = Arrays.asList(new ClickUrlV3Maker(), new AdservePrepareUrlBuilder(),
      new AdservePostUrlBuilder(), new AdCopyCreator(), new ThirdPartyAdTagsReplaceWorker(), unifiedFormatter);

  public HostExample(final Configuration config) throws InitializationException {
    this.config = config;
    DebugLogger.init(LOGGER, LOGGER);
    final RepositoryLocator repositoryLocator = repositories(config);
    for (Worker worker : workers) {
      final String name = worker.getClass().getSimpleName();
      // subset strips the prefix, so Worker.ClickUrlV3Maker.clickURLPrefix reaches that worker as
      // clickURLPrefix. An InitializationException from any worker propagates out of the
      // constructor.
      worker.init(LOGGER, config.subset("Worker." + name), name, repositoryLocator);
    }
  }

  /** Loads the repositories the Repository.<name>.* settings describe and hands them out by name. */
  public static RepositoryLocator repositories(final Configuration config) throws InitializationException {
    final Map<String, Repository> repositories = new HashMap<>();
    final DnsExceptionRepository dnsExceptionRepository = new DnsExceptionRepository();
    // Only this repository is loaded through init; the other two are constructed directly from
    // settings.
    dnsExceptionRepository.init(LOGGER, config.subset("Repository.dnsExceptionRepository"), "dnsExceptionRepository");
    repositories.put("dnsExceptionRepository", dnsExceptionRepository);
    // ipFileVersion must be numeric, or Long.parseLong throws NumberFormatException.
    repositories.put("ccidRepository", new CcidRepository("ccidRepository",
        Long.parseLong(PropertiesUtil.getStringRequired(config, "Repository.ccidRepository.ipFileVersion"))));
    final Configuration secretConfig = config.subset("Repository.cryptoRepository.secret");
    final Map<Long, String> secrets = new HashMap<>();
    // Each key under the secret prefix is a key version and its value is that version's secret.
    // For example, Repository.cryptoRepository.secret.3 maps version 3 to that setting's value; a
    // non-numeric key throws NumberFormatException.
    for (Iterator<?> versions = secretConfig.getKeys(); versions.hasNext();) {
      final String version = (String) versions.next();
      secrets.put(Long.valueOf(version), secretConfig.getString(version));
    }
    repositories.put("cryptoRepository", new CryptoHashRepository("cryptoRepository", secrets));
    // The locator is a lookup into the map, so an unknown repository name yields null.
    return repositories::get;
  }

  public static Map<String, String> options(final String... args) {
    final Map<String, String> options = new LinkedHashMap<>();
    // Defaults come first and arguments after, so a later key replaces an earlier value while
    // LinkedHashMap keeps the key's first position. Only the first '=' splits, so "value=a=b"
    // gives key value and value "a=b".
    for (String arg : ObjectArrays.concat(DEFAULTS, args, String.class)) {
      final int separator = arg.indexOf('=');
      if (separator < 0) {
        throw new IllegalArgumentException("Option " + arg + " is not key=value");
      }
      options.put(arg.substring(0, separator), arg.substring(separator + 1));
    }
    return options;
  }

  public static Configuration configuration(final Map<String, String> options) throws ConfigurationException {
    final PropertiesConfiguration config = new PropertiesConfiguration(options.get("config"));
    for (Map.Entry<String, String> option : options.entrySet()) {
      if (option.getKey().startsWith("Worker.") || option.getKey().startsWith("Repository.")) {
        // An empty value removes the file's setting; tests use this, with clickURLPrefix=, to make
        // init fail. Options without the two prefixes never reach the configuration.
        if (option.getValue().isEmpty()) {
          config.clearProperty(option.getKey());
        } else {
          config.setProperty(option.getKey(), option.getValue());
        }
      }
    }
    return config;
  }

  /** The name a worker's setting gives to a value of the task or an ad. */
  public String key(final String worker, final String setting) {
    // For example, key("ClickUrlV3Maker", "carrierObjectKey") reads
    // Worker.ClickUrlV3Maker.carrierObjectKey. Commons Configuration returns null when that
    // setting is absent.
    return config.getString("Worker." + worker + "." + setting);
  }

  public UnifiedFormatter getUnifiedFormatter() {
    return unifiedFormatter;
  }

  public Task newTask(final Map<String, String> options) {
    final Map<String, String> parameters = Collections.singletonMap(unifiedFormatter.getTargetKey(),
        options.get("target"));
    // The dynamic proxy answers getParameter from the one-entry map and returns null for every
    // other method. A method with a primitive return type would therefore throw
    // NullPointerException when the null is unboxed.
    final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {HttpServletRequest.class},
        (proxy, method, arguments) -> "getParameter".equals(method.getName()) ? parameters.get(arguments[0]) : null);
    final Task task = new Task(request, null, 100, 1.0f, false, false);
    // Any os other than "android", in any case, takes the second set of handset values.
    final boolean android = "android".equalsIgnoreCase(options.get("os"));
    final Handset handset = new Handset(77, "samsung", "s4", 1, android ? 3 : 5, android ? 4.4 : 7.0, false, true);
    final Site site = new SiteProvider().createSite();
    final String format = options.get("format");
    task.putGarbage(unifiedFormatter.getHandsetKey(), handset);
    task.putGarbage(unifiedFormatter.getSiteObjectKey(), site);
    // The RuntimeSiteInfo flag is true only for format rtbs, in any case.
    task.putGarbage(key("ClickUrlV3Maker", "runtimeSiteObjectKey"),
        new RuntimeSiteInfo(site, "rtbs".equalsIgnoreCase(format)));
    // country is parsed as an int, so a non-numeric value throws NumberFormatException.
    task.putGarbage(key("ClickUrlV3Maker", "carrierObjectKey"),
        new Carrier(1, options.get("countryCode"), Integer.parseInt(options.get("country"))));
    // uid.O1=x becomes O1 -> x in the raw uid map.
    task.putGarbage(key("ClickUrlV3Maker", "rawUidParamsKey"), prefixed(options, "uid."));
    task.putGarbage(key("ClickUrlV3Maker", "userParamsMapKey"), prefixed(options, "user."));
    task.putGarbage(key("ClickUrlV3Maker", "imSdkKey"), options.get("sdk"));
    task.putGarbage(key("ClickUrlV3Maker", "isTestRequestKey"), Boolean.valueOf(options.get("testRequest")));
    // The test-mode header is only put when testMode is true; otherwise it is absent, not "0".
    if (Boolean.parseBoolean(options.get("testMode"))) {
      task.putGarbage(key("ClickUrlV3Maker", "testModeHeaderKey"), "1");
    }
    // The presence flag comes from a non-empty latLong, and the raw string is stored even when it
    // is empty.
    task.putGarbage(key("ClickUrlV3Maker", "isLatLongPresentInReqKey"), !options.get("latLong").isEmpty());
    task.putGarbage(key("ClickUrlV3Maker", "unencryptedLatlongKey"), options.get("latLong"));
    task.putGarbage(key("AdservePrepareUrlBuilder", "siteIncIdKey"), options.get("site"));
    task.putGarbage(key("AdservePrepareUrlBuilder", "userAgentKey"), options.get("ua"));
    task.putGarbage(unifiedFormatter.getRequestedFormatKey(), format);
    task.putGarbage(unifiedFormatter.getAdCodeRequestKey(), options.get("adCodeRequest"));
    task.putGarbage(unifiedFormatter.getAdCodeLanguageKey(), options.get("adCodeLanguage"));
    task.putGarbage(unifiedFormatter.getAdCodeTypeKey(), options.get("adCodeType"));
    task.putGarbage(unifiedFormatter.getSdkVersionKey(), options.get("sdk"));
    task.putGarbage(unifiedFormatter.isAppendBluekaiUrlKey(), false);
    task.putGarbage(unifiedFormatter.getIsApiKey(), false);
    task.putGarbage(unifiedFormatter.getRequestIdKey(), options.get("requestId"));
    // With the default requestId, the RTBS request id becomes "rtbs-host-example-1".
    task.putGarbage(unifiedFormatter.getRtbsRequestIdKey(), "rtbs-" + options.get("requestId"));
    task.putGarbage(unifiedFormatter.getRtbsImpressionIdKey(), "1");
    final List<RuntimeAdInfo> selectedAds = new ArrayList<>();
    // With noFill=true the list is still stored, only empty, so print loops over nothing.
    if (!Boolean.parseBoolean(options.get("noFill"))) {
      selectedAds.add(selectedAd(options));
    }
    task.putGarbage(unifiedFormatter.getSelectedAdsKey(), selectedAds);
    return task;
  }

  private RuntimeAdInfo selectedAd(final Map<String, String> options) {
    // slot must be WIDTHxHEIGHT. A value without 'x' makes slot[1] throw
    // ArrayIndexOutOfBoundsException.
    final String[] slot = options.get("slot").split("x");
    final int width = Integer.parseInt(slot[0]);
    final int height = Integer.parseInt(slot[1]);
    final List<CreativeProperty> clickTrackers = new ArrayList<>();
    // StringUtils.split returns an empty array for an empty string and skips repeated spaces, so
    // the default gives no trackers.
    for (String clickTracker : StringUtils.split(options.get("clickTrackers"), ' ')) {
      clickTrackers.add(new CreativeProperty(clickTracker));
    }
    // Landing, beacon and click URLs are left null here, so the click and beacon URLs read later
    // are the ones the workers set on the ad. Bolt acceptance comes from its option.
    final AdCreative adCreative = new AdCreative(CreativeToolExample.creative(CreativeType.valueOf(options.get("type")),
        CreativeContentType.valueOf(options.get("content")), options.get("value"), options.get("landing"),
        clickTrackers, width, height), null, null, null, false, false, false, AdGroup.MarketPlace.CPC,
        Boolean.parseBoolean(options.get("boltAccepted")));
    // The request is always HTML on Android with slot size 15, whatever the format and os options
    // say; only width and height follow the slot option.
    final RuntimeAdInfo selectedAd = RunTimeAdProvider.provide(adCreative,
        new AdRequest(AdRequest.RequestFormat.HTML, AdRequest.Os.ANDROID, 15, height, width), unifiedFormatter);
    final AdGroupProvider adGroupProvider = new AdGroupProvider();
    adGroupProvider.setTargeting(new AdGroupTargeting(options.get("cta"), 1));
    // An empty finalLanding becomes null, which leaves the processed final landing URL null and
    // the landing page unchanged.
    adGroupProvider.setFinalLandingUrl(StringUtils.defaultIfEmpty(options.get("finalLanding"), null));
    selectedAd.setAdInfo(unifiedFormatter.getAdGroupKey(), adGroupProvider.createAdGroup());
    selectedAd.setAdInfo(unifiedFormatter.getAdInfoCTAKey(), options.get("cta"));
    selectedAd.setAdInfo(unifiedFormatter.getPlacementKey(),
        StringUtils.defaultIfEmpty(options.get("placement"), null));
    // The copy into an ArrayList gives a mutable list, which is empty when the option is empty.
    selectedAd.setAdInfo(key("ClickUrlV3Maker", "supplyConstraintsKey"),
        new ArrayList<>(Arrays.asList(StringUtils.split(options.get("supplyConstraints"), ' '))));
    // Every selected ad gets the fixed eCPM rank 1.25.
    selectedAd.setRank(unifiedFormatter.getAdEcpmKey(), 1.25);
    return selectedAd;
  }

  /**
   * Matching keys lose the prefix, and no match gives an empty map rather than null.
   */
  private static Map<String, String> prefixed(final Map<String, String> options, final String prefix) {
    final Map<String, String> values = new HashMap<>();
    for (Map.Entry<String, String> option : options.entrySet()) {
      if (option.getKey().startsWith(prefix)) {
        values.put(option.getKey().substring(prefix.length()), option.getValue());
      }
    }
    return values;
  }

  /** Runs the workers in order; once a worker gave a termination reason, those that don't accept it are skipped. */
  public void run(final Task task) {
    // The termination-reasons key is a Host setting, not a worker setting.
    final String terminationReasonsKey = config.getString("Host.terminationReasonsKey");
    for (Worker worker : workers) {
      if (!task.isTerminated() || worker.isTerminatedAcceptable()) {
        worker.work(task);
        // The check runs after every worker, so the first non-empty reasons list terminates the
        // task for all later workers. CollectionUtils.isNotEmpty treats a missing (null) list as
        // empty.
        if (CollectionUtils.isNotEmpty((List<?>) task.getGarbage(terminationReasonsKey))) {
          task.terminate();
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  public void print(final Task task, final PrintStream out) throws IOException {
    // The list is always present, because newTask puts one even for no fill.
    for (RuntimeAdInfo ad : (List<RuntimeAdInfo>) task.getGarbage(unifiedFormatter.getSelectedAdsKey())) {
      out.println("click url:           " + ad.getAdInfo(unifiedFormatter.getClickUrlKey()));
      out.println("beacon url:          " + ad.getAdInfo(unifiedFormatter.getBeaconUrlOutputKey()));
      out.println("impression trackers: " + ad.getAdInfo(key("ClickUrlV3Maker", "impressionTrackerUrlListKey")));
      out.println("final landing url:   " + ad.getAdInfo(unifiedFormatter.getProcessedFinalLandingUrlKey()));
      out.println("landing page:        " + ad.getAdInfo(unifiedFormatter.getProcessedLandingPageKey()));
      out.println("click trackers:      " + ad.getAdInfo(unifiedFormatter.getProcessedClickTrackingUrlListKey()));
    }
    // A terminated task prints its reasons and skips the formatted response.
    if (task.isTerminated()) {
      out.println("terminated:          " + task.getGarbage(config.getString("Host.terminationReasonsKey")));
      return;
    }
    out.println("formatter headers:   " + task.getGarbage(key("UnifiedFormatter", "headersKey")));
    out.println();
    // AdResponseWriter builds the response bytes from the task using the formatter's keys.
    out.write(AdResponseWriter.write(task, unifiedFormatter));
    out.println();
  }

  public static void main(final String[] args) throws Exception {
    // The calls must run in this order, since each step needs the previous one's result: options,
    // configuration, host, task, run, print.
    final Map<String, String> options = options(args);
    final HostExample host = new HostExample(configuration(options));
    final Task task = host.newTask(options);
    host.run(task);
    host.print(task, System.out);
  }
}
