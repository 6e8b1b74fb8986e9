/*
 * Implements a Worker that turns an ad-serving task into formatted response bytes. init merges the
 * given configuration with a classpath properties resource, reads many key names and settings, and
 * publishes a global UnifiedFormatterConfiguration. It then initialises the Velocity engine and
 * builds template, envelope and decorator selectors into one AdFormatterImpl. work wraps each Task
 * in an AccessorizedTask and attaches a prepared template and a metrics flag to each ad. It then
 * calls the formatter and writes charset, content type, bytes, status and headers back into the
 * task's garbage under the configured keys. init must complete before work is called, because
 * every field that work reads is set there.
 */
package com.inmobi.adserve.adoutput;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;
import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTaskImpl;
import com.inmobi.adserve.adoutput.adapters.AdInfoKeys;
import com.inmobi.adserve.adoutput.adapters.TaskKeys;
import com.inmobi.adserve.adoutput.api.AdFormatter;
import com.inmobi.adserve.adoutput.api.AdTemplateException;
import com.inmobi.adserve.adoutput.api.DecoratorSelector;
import com.inmobi.adserve.adoutput.api.EnvelopeException;
import com.inmobi.adserve.adoutput.config.UnifiedFormatterConfiguration;
import com.inmobi.adserve.adoutput.counter.Experimenter;
import com.inmobi.adserve.adoutput.decorators.BasicDecoratorSpec;
import com.inmobi.adserve.adoutput.decorators.BoltDecoratorSpec;
import com.inmobi.adserve.adoutput.decorators.DecoratorContextProvider;
import com.inmobi.adserve.adoutput.decorators.DefaultDecoratorContextProvider;
import com.inmobi.adserve.adoutput.decorators.ImaiDecoratorSpec;
import com.inmobi.adserve.adoutput.decorators.JSONDecoratorSpec;
import com.inmobi.adserve.adoutput.entity.PreparedTemplate;
import com.inmobi.adserve.adoutput.impl.AdFormatterImpl;
import com.inmobi.adserve.adoutput.impl.BinaryEnvelope;
import com.inmobi.adserve.adoutput.impl.RtbsJsonEnvelope;
import com.inmobi.adserve.adoutput.impl.VelocityEnvelope;
import com.inmobi.adserve.adoutput.log.ThreadLocalLogSystem;
import com.inmobi.adserve.adoutput.log.ThreadLocalLogger;
import com.inmobi.adserve.adoutput.response.AdResponse;
import com.inmobi.adserve.adoutput.selectors.DecoratorSelectorImpl;
import com.inmobi.adserve.adoutput.selectors.EnvelopeSelectorImpl;
import com.inmobi.adserve.adoutput.selectors.TemplateSelectorImpl;
import com.inmobi.adserve.adoutput.templates.RichTextTemplateFactory;
import com.inmobi.adserve.adtemplate.entity.QualifiedTemplate;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.core.Worker;
import com.inmobi.phoenix.data.RepositoryLocator;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.site.Site;
import com.inmobi.phoenix.exception.InitializationException;
import com.inmobi.phoenix.util.PropertiesUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;
import org.slf4j.Marker;

/**
 * The unified ad formatter.
 */
public class UnifiedFormatter implements Worker, TaskKeys, AdInfoKeys {
  /**
   * Set from the acceptTerminated config entry and reported unchanged by isTerminatedAcceptable.
   */
  private boolean acceptTerminated;
  private String instanceName;

  // global keys
  private String siteObjectKey;
  private String adInfoCTAKey;
  private String iframeIdKey;
  private String targetKey;
  private String selectedAdsKey;
  private String placementKey;
  private String clickUrlKey;
  private String trackingCodesKey;
  private String beaconUrlOutputKey;
  private String adGroupKey;
  private String adCopyKey;
  private String impressionIdKey;
  private String requestIdKey;
  private String marketPlaceKey;
  private String cscBeaconURLOutputKey;
  private String processedFinalLandingUrlKey;
  private String processedClickTrackingUrlListKey;
  private String processedLandingPageKey;
  private String asyncTypeKey;
  private String asyncMethodKey;
  private String adRequestTypeKey;

  private String requestedFormatKey;
  private String rtbsRequestIdKey;
  private String rtbsImpressionIdKey;


  // ad-code related keys
  private String adCodeRequestKey;
  private String adCodeLanguageKey;
  private String adCodeTypeKey;
  private String origHandsetKey;
  private String handsetKey;
  private String sdkVersionKey;
  // output keys
  private String outputCharsetKey;
  private String outputContentTypeKey;
  private String outputBytesKey;
  private String responseCodeKey;
  private String headersKey;
  private String preparedTemplateKey;

  // rich text template factory
  private RichTextTemplateFactory richTextTemplateFactory;
  private String thirdPartyAdTagKey;
  private String windowsSdkKey;
  private String isAppendBluekaiUrlKey;
  private String normalizedUserIdKey;
  private String creativeEntityKey;

  private String ecpmKey;

  private String namespaceKey;

  /**
   * Built at the end of initInternal and shared by every later call to work; it stays null until
   * init succeeds.
   */
  private AdFormatter adFormatter;

  private String qualifiedTemplateKey;

  private String isApiKey;

  private String experimentIdsKey;

  private String isBoltAcceptedKey;

  private String adGroupCustomFlagsKey;

  private String metricsEnabledKey;

  /**
   * Created from metricsEnabledFraction in initInternal; its attempt() is called once per ad in
   * addMetricExperimentFlag.
   */
  private Experimenter metricsExperimenter;

  /**
   * Assigned inside makeDecoratorSelector rather than returned from it, then passed to the
   * AdFormatterImpl constructor.
   */
  private DecoratorSelector decoratorSelector;

  @Override
  public void init(final Logger sysLogger, final Configuration config, final String instanceName,
                   final RepositoryLocator repositoryLocator) throws InitializationException {

    // All three are used below: the logger for the debug dump, config as the first merge source,
    // and instanceName for getInstanceName.
    if (null == sysLogger || null == config || null == instanceName) {
      throw new InitializationException(
          "null as a value for required input parameters is not acceptable by init method.");
    }
    this.instanceName = instanceName;

    /*
     * Create Combined config
     */
    PropertiesConfiguration implicitConfig;
    try {
      // Guava's getResource looks the file up on the classpath; the implicit properties supply
      // settings that are not passed in through config.
      URL unifiedFormatterImplicitUrl = Resources.getResource("templates/unified_formatter_implicit.properties");
      implicitConfig = new PropertiesConfiguration(unifiedFormatterImplicitUrl);
    } catch (ConfigurationException e) {
      throw new InitializationException("Unable to read implicit configuration", e);
    }

    // A fresh HashMap-backed configuration receives both sources, so neither input configuration
    // is changed by the merge.
    MapConfiguration combinedConfiguration = new MapConfiguration(new HashMap<String, Object>());

    // Order matters: the implicit resource is merged second, and setProperty replaces an existing
    // value, so for any key present in both sources the implicit value wins.
    mergeConfiguration(config, combinedConfiguration);
    mergeConfiguration(implicitConfig, combinedConfiguration);
    // Debug dump of every merged key with all its values. The level check sits inside the loop, so
    // the keys are still iterated, but no log strings are built when debug is off.
    Iterator<String> ite = combinedConfiguration.getKeys();
    while (ite.hasNext()) {
      String key = ite.next();
      String[] value = combinedConfiguration.getStringArray(key);
      if (sysLogger.isDebugEnabled()) {
        sysLogger.debug("Key: " + key + " + Value: " + Arrays.asList(value));
      }
    }

    /*
     * Initializing all global constants
     */
    extractTaskKeys(combinedConfiguration);
    // Any required key that getStringRequired rejects aborts init here, before the selectors and
    // the formatter are built.
    extractAdInfoKeys(combinedConfiguration);
    initInternal(combinedConfiguration);
  }

  /**
   * Copies every key of config into combinedConfiguration as a String array, so multi-valued
   * properties keep all their values; an existing key in the target is overwritten, not appended
   * to.
   */
  private void mergeConfiguration(final Configuration config, final MapConfiguration combinedConfiguration) {
    Iterator<String> ite = config.getKeys();
    while (ite.hasNext()) {
      String key = ite.next();
      String[] value = config.getStringArray(key);
      combinedConfiguration.setProperty(key, value);
    }
  }

  /**
   * Builds runtime objects in a fixed order: exported config, metrics experimenter, Velocity
   * engine, templates and selectors, and finally the AdFormatterImpl that work uses.
   */
  private void initInternal(final Configuration config) throws InitializationException {
    exportConfig(config);
    // metricsEnabledFraction must parse as a float, for example "0.25"; a non-numeric value makes
    // parseFloat throw NumberFormatException before anything else is built.
    float metricsEnabledFraction = Float.parseFloat(PropertiesUtil
        .getStringRequired(config, "metricsEnabledFraction"));
    metricsExperimenter = new Experimenter(metricsEnabledFraction);

    // getInt without a default throws NoSuchElementException when numRtaSchemes is absent; the
    // count is handed to RichTextTemplateFactory.
    int numRtaSchemes = config.getInt("numRtaSchemes");
    String velocityPropertiesFile = PropertiesUtil.getStringRequired(config, "velocityPropertiesFile");

    TemplateSelectorImpl templateSelector;
    EnvelopeSelectorImpl envelopeSelector;
    try {
      URL velocityPropertiesUrl = Resources.getResource(velocityPropertiesFile);
      Properties velocityProperties = new Properties();
      // The properties file is read as UTF-8 through a reader, and try-with-resources closes that
      // reader even when load fails.
      try (InputStreamReader velocityReader =
          Resources.newReaderSupplier(velocityPropertiesUrl, Charsets.UTF_8).getInput()) {
        velocityProperties.load(velocityReader);
      }
      // Velocity.init configures the static singleton engine and must run before every
      // Velocity.getTemplate call below, because all templates and envelopes load through that
      // engine with these properties.
      Velocity.init(velocityProperties);
      TemplateSelectorImpl.Builder templateSelectionBuilder
          = makeTemplateSelectionBuilder(config);
      EnvelopeSelectorImpl.Builder envelopeSelectionBuilder
          = makeEnvelopeSelectionBuilder(config);
      templateSelector = templateSelectionBuilder.build();
      envelopeSelector = envelopeSelectionBuilder.build();
      richTextTemplateFactory = new RichTextTemplateFactory(newVelocityTemplate(config, "richTextTemplateFile"),
              numRtaSchemes);
    // Sets the decoratorSelector field as a side effect, so it has to run before the
    // AdFormatterImpl below is built.
    makeDecoratorSelector(config);
    } catch (RuntimeException | IOException e) {
      // Missing classpath resources, template parse failures and I/O errors all surface as
      // InitializationException, so init fails instead of continuing with partly built selectors.
      throw new InitializationException(e);
    }

    // All three selectors are complete at this point; the formatter keeps them for every later
    // call to work.
    adFormatter = new AdFormatterImpl(envelopeSelector, decoratorSelector, templateSelector);
  }

  /**
   * Each decorator spec pairs a prefix template with a suffix template, and each path is named in
   * config; a missing path key or template file fails init.
   */
  private void makeDecoratorSelector(final Configuration config) throws InitializationException {
    BasicDecoratorSpec basicDecoratorSpec
        = new BasicDecoratorSpec(newVelocityTemplate(config, "basicDecoratorPrefixFile"),
            newVelocityTemplate(config, "basicDecoratorSuffixFile"));
    BoltDecoratorSpec boltDecoratorSpec
        = new BoltDecoratorSpec(newVelocityTemplate(config, "boltDecoratorPrefixFile"),
        newVelocityTemplate(config, "boltDecoratorSuffixFile"));
    ImaiDecoratorSpec imaiDecoratorSpec
        = new ImaiDecoratorSpec(newVelocityTemplate(config, "imaiDecoratorPrefixFile"),
            newVelocityTemplate(config, "imaiDecoratorSuffixFile"));
    JSONDecoratorSpec jsonDecoratorSpec
        = new JSONDecoratorSpec(newVelocityTemplate(config, "jsonDecoratorPrefixFile"),
            newVelocityTemplate(config, "jsonDecoratorSuffixFile"));
    DecoratorContextProvider decoratorContextProvider = new DefaultDecoratorContextProvider();
    DecoratorSelectorImpl.Builder builder = DecoratorSelectorImpl.newBuilder();
    builder.setBasicDecoratorSpec(basicDecoratorSpec);
    builder.setBoltDecoratorSpec(boltDecoratorSpec);
    builder.setImaiDecoratorSpec(imaiDecoratorSpec);
    builder.setJsonDecoratorSpec(jsonDecoratorSpec);
    builder.setDecoratorContextProvider(decoratorContextProvider);

    // The built selector goes into the field that initInternal then passes to AdFormatterImpl.
    decoratorSelector = builder.build();
  }

  /**
   * Six envelopes are Velocity templates paired with a configured content type; the binary and
   * RTBS JSON envelopes are built with no template and no config.
   */
  private EnvelopeSelectorImpl.Builder makeEnvelopeSelectionBuilder(final Configuration config)
      throws InitializationException {
    EnvelopeSelectorImpl.Builder envelopeSelectionBuilder = EnvelopeSelectorImpl.newBuilder();
    envelopeSelectionBuilder.setJsacEnvelope(newVelocityEnvelope(config, "jsacEnvelopeFile",
        "jsacContentType"));
    envelopeSelectionBuilder.setPureEnvelope(newVelocityEnvelope(config, "pureEnvelopeFile",
        "pureContentType"));
    envelopeSelectionBuilder.setXmlEnvelope(newVelocityEnvelope(config, "xmlEnvelopeFile",
        "xmlContentType"));
    envelopeSelectionBuilder.setJsonEnvelope(newVelocityEnvelope(config, "jsonEnvelopeFile",
        "jsonContentType"));
    envelopeSelectionBuilder.setBinaryEnvelope(new BinaryEnvelope());
    envelopeSelectionBuilder.setRtbsJsonEnvelope(new RtbsJsonEnvelope());
    envelopeSelectionBuilder.setNativeEnvelope(newVelocityEnvelope(config, "nativeEnvelopeFile",
        "nativeContentType"));
    envelopeSelectionBuilder.setImaiEnvelope(newVelocityEnvelope(config, "imaiEnvelopeFile",
        "imaiContentType"));
    return envelopeSelectionBuilder;
  }

  /**
   * Collects the five body templates (banner, text, sprout, third-party and JSON) for
   * TemplateSelectorImpl; each path comes from the named config key.
   */
  private TemplateSelectorImpl.Builder makeTemplateSelectionBuilder(final Configuration config)
      throws InitializationException {
    TemplateSelectorImpl.Builder templateSelectionBuilder = TemplateSelectorImpl.newBuilder();

    templateSelectionBuilder.setBannerTemplate(newVelocityTemplate(config, "bannerTemplateFile"));
    templateSelectionBuilder.setTextTemplate(newVelocityTemplate(config, "textTemplateFile"));
    templateSelectionBuilder.setSproutTemplate(newVelocityTemplate(config, "sproutTemplateFile"));
    templateSelectionBuilder.setThirdPartyTemplate(newVelocityTemplate(config, "thirdPartyTemplateFile"));
    templateSelectionBuilder.setJsonTemplate(newVelocityTemplate(config, "jsonTemplateFile"));
    return templateSelectionBuilder;
  }

  /**
   * Builds the immutable UnifiedFormatterConfiguration and publishes it through the static
   * setConfig. Publishing happens only after every read and the build succeed, so a failure leaves
   * whatever was set before in place.
   */
  private void exportConfig(final Configuration config) throws InitializationException {
    /*
     * Initialize the UnifiedFormatterConfiguration
     */
    UnifiedFormatterConfiguration exportedConfig;
    ImmutableMap<String, String> baseImaiMraidMap = getImaiBaseMap(config);
    try {
      UnifiedFormatterConfiguration.UnifiedFormatterConfigurationBuilder configBuilder
          = UnifiedFormatterConfiguration.builder();
      // permissible targets
      configBuilder.setDefaultTarget(
          PropertiesUtil.getStringRequired(config, "defaultTargetValue"));
      // getStringArray returns an empty array for an absent key, so a set left out of config
      // becomes an empty ImmutableSet instead of failing; only the getStringRequired reads are
      // mandatory.
      configBuilder.setPermissibleTargets(ImmutableSet.copyOf(config.getStringArray("permissibleTargetValues")));

      // envelope formats set
      configBuilder.setXmlEnvelopeFormatSet(ImmutableSet.copyOf(config.getStringArray("xmlEnvelopeFormatSet")));
      configBuilder.setPureEnvelopeFormatSet(ImmutableSet.copyOf(config.getStringArray("pureEnvelopeFormatSet")));
      configBuilder.setRtbsJsonEnvelopeFormatSet(ImmutableSet.copyOf(config.getStringArray("rtbsJsonEnvelopeFormatSet")));
      configBuilder.setJsonEnvelopeFormatSet(ImmutableSet.copyOf(config.getStringArray("jsonEnvelopeFormatSet")));
      configBuilder.setNativeEnvelopeFormatSet(ImmutableSet.copyOf(config.getStringArray("nativeEnvelopeFormatSet")));
      configBuilder.setImaiEnvelopeFormatSet(ImmutableSet.copyOf(config.getStringArray("imaiEnvelopeFormatSet")));
      configBuilder.setBaseImaiMraidMap(baseImaiMraidMap);
      configBuilder.setNoContentFormatSet(ImmutableSet.copyOf(config.getStringArray("noContentFormatSet")));

      // boltSupportedLanguages
      configBuilder.setBoltSupportedLanguages(ImmutableSet.copyOf(config.getStringArray("boltSupportedLanguages")));
      configBuilder.setBoltHttpsRedirectionPrefix(
          PropertiesUtil.getStringRequired(config, "boltHttpsRedirectionPrefix"));
      configBuilder.setBoltSupportedSchemes(ImmutableSet.copyOf(config.getStringArray("boltSupportedSchemes")));
      configBuilder.setBoltSupportedAuthorities(
          ImmutableSet.copyOf(config.getStringArray("boltSupportedAuthorities")));

      configBuilder.setIMraidVal(PropertiesUtil.getStringRequired(config, "iMraidVal"));
      configBuilder.setAdapterVal(PropertiesUtil.getStringRequired(config, "adapterVal"));
      configBuilder.setBluekaiUrl(PropertiesUtil.getStringRequired(config, "bluekaiUrl"));
      configBuilder.setBannerUrlPrefix(PropertiesUtil.getStringRequired(config, "bannerUrlPrefix"));
      configBuilder.setBoltHttpsClickAuthority(
          PropertiesUtil.getStringRequired(config, "boltHttpsClickAuthority"));
      // javascript resources
      configBuilder.setBoltJs(readResource("js/bolt_min.js"));
      configBuilder.setTapJs(readResource("js/tap_min.js"));
      configBuilder.setOldTapJs(readResource("js/tap_old_min.js"));
      configBuilder.setMetricJs(readResource("js/metrics_min.js"));

      exportedConfig = configBuilder.build();
    } catch (RuntimeException | IOException e) {
      throw new InitializationException(e);
    }
    UnifiedFormatterConfiguration.setConfig(exportedConfig);
  }

  /**
   * Guava throws IllegalArgumentException when the path is not on the classpath; exportConfig
   * turns that into InitializationException.
   */
  private String readResource(String path) throws IOException {
    return Resources.toString(Resources.getResource(path), Charsets.UTF_8);
  }

  /**
   * Gathers every key under the baseImaiMraidMap prefix with the prefix stripped, so a property
   * baseImaiMraidMap.foo=bar becomes the entry foo -> bar.
   */
  private ImmutableMap<String, String> getImaiBaseMap(final Configuration config) {

    ImmutableMap.Builder<String, String> baseImaiMraidMapBuilder = new ImmutableMap.Builder<>();

    Configuration subConfig = config.subset("baseImaiMraidMap");
    Iterator<String> baseImaiMraidConfigIterator = subConfig.getKeys();

    while (baseImaiMraidConfigIterator.hasNext()) {
      String key = baseImaiMraidConfigIterator.next();
      // Because mergeConfiguration stored arrays, getString returns only the first element when a
      // key holds several values.
      String value = subConfig.getString(key);
      baseImaiMraidMapBuilder.put(key, value);
    }
    return baseImaiMraidMapBuilder.build();
  }

  /**
   * Reads the ad-level key names that the AdInfoKeys getters below return; every one is read
   * through getStringRequired.
   */
  private void extractAdInfoKeys(final Configuration config) throws InitializationException {
    iframeIdKey = PropertiesUtil.getStringRequired(config, "iframeIdKey");
    targetKey = PropertiesUtil.getStringRequired(config, "targetKey");
    clickUrlKey = PropertiesUtil.getStringRequired(config, "clickUrlKey");
    trackingCodesKey = PropertiesUtil.getStringRequired(config, "trackingCodesKey");
    beaconUrlOutputKey = PropertiesUtil.getStringRequired(config, "beaconUrlOutputKey");
    adGroupKey = PropertiesUtil.getStringRequired(config, "adGroupKey");
    adCopyKey = PropertiesUtil.getStringRequired(config, "adCopyKey");
    impressionIdKey = PropertiesUtil.getStringRequired(config, "impressionIdKey");
    requestIdKey = PropertiesUtil.getStringRequired(config, "requestIdKey");
    marketPlaceKey = PropertiesUtil.getStringRequired(config, "marketPlaceKey");
    cscBeaconURLOutputKey = PropertiesUtil.getStringRequired(config, "cscBeaconURLOutputKey");
    processedFinalLandingUrlKey = PropertiesUtil.getStringRequired(config, "processedFinalLandingUrlKey");
    thirdPartyAdTagKey = PropertiesUtil.getStringRequired(config, "thirdPartyAdTagKey");
    processedClickTrackingUrlListKey = PropertiesUtil.getStringRequired(config,
        "processedClickTrackingUrlListKey");
    asyncTypeKey = PropertiesUtil.getStringRequired(config, "asyncTypeKey");
    asyncMethodKey = PropertiesUtil.getStringRequired(config, "asyncMethodKey");
    creativeEntityKey = PropertiesUtil.getStringRequired(config, "creativeEntityKey");
    processedLandingPageKey = PropertiesUtil.getStringRequired(config, "processedLandingPageKey");
    namespaceKey = PropertiesUtil.getStringRequired(config, "namespaceKey");
    qualifiedTemplateKey = PropertiesUtil.getStringRequired(config, "qualifiedTemplateKey");
    isBoltAcceptedKey = PropertiesUtil.getStringRequired(config, "isBoltAcceptedKey");
    metricsEnabledKey = PropertiesUtil.getStringRequired(config, "metricsEnabledKey");
    adGroupCustomFlagsKey = PropertiesUtil.getStringRequired(config, "adGroupCustomFlagsKey");
  }

  /**
   * Reads the task-level and output key names; acceptTerminated is the only boolean here and is
   * read with getBoolean instead of getStringRequired.
   */
  private void extractTaskKeys(final Configuration config) throws InitializationException {
    siteObjectKey = PropertiesUtil.getStringRequired(config, "siteObjectKey");
    windowsSdkKey = PropertiesUtil.getStringRequired(config, "windowsSdkKey");
    adInfoCTAKey = PropertiesUtil.getStringRequired(config, "adInfoCTAKey");
    acceptTerminated = PropertiesUtil.getBoolean(config, "acceptTerminated");
    selectedAdsKey = PropertiesUtil.getStringRequired(config, "selectedAdsKey");
    placementKey = PropertiesUtil.getStringRequired(config, "placementKey");
    requestedFormatKey = PropertiesUtil.getStringRequired(config, "requestedFormatKey");
    rtbsRequestIdKey = PropertiesUtil.getStringRequired(config, "rtbsRequestIdKey");
    rtbsImpressionIdKey = PropertiesUtil.getStringRequired(config, "rtbsImpressionIdKey");
    adCodeRequestKey = PropertiesUtil.getStringRequired(config, "adCodeRequestKey");
    adCodeLanguageKey = PropertiesUtil.getStringRequired(config, "adCodeLanguageKey");
    adCodeTypeKey = PropertiesUtil.getStringRequired(config, "adCodeTypeKey");
    handsetKey = PropertiesUtil.getStringRequired(config, "handsetKey");
    origHandsetKey = PropertiesUtil.getStringRequired(config, "origHandsetKey");
    sdkVersionKey = PropertiesUtil.getStringRequired(config, "sdkVersionKey");

    // These output key names are also where work writes the formatted result, or the no-ad
    // fallback, into the task.
    outputCharsetKey = PropertiesUtil.getStringRequired(config, "outputCharsetKey");
    outputBytesKey = PropertiesUtil.getStringRequired(config, "outputBytesKey");
    outputContentTypeKey = PropertiesUtil.getStringRequired(config, "outputContentTypeKey");
    responseCodeKey = PropertiesUtil.getStringRequired(config, "responseCodeKey");
    headersKey = PropertiesUtil.getStringRequired(config, "headersKey");
    preparedTemplateKey = PropertiesUtil.getStringRequired(config, "preparedTemplateKey");
    // The config entry pingForUserDataKey feeds the field isAppendBluekaiUrlKey, and nIdKey feeds
    // normalizedUserIdKey; renaming either config entry must keep these lookups in step.
    isAppendBluekaiUrlKey = PropertiesUtil.getStringRequired(config, "pingForUserDataKey");
    normalizedUserIdKey = PropertiesUtil.getStringRequired(config, "nIdKey");
    adRequestTypeKey = PropertiesUtil.getStringRequired(config, "adRequestTypeKey");
    ecpmKey = PropertiesUtil.getStringRequired(config, "ecpmKey");
    isApiKey = PropertiesUtil.getStringRequired(config, "isApiKey");
    experimentIdsKey = PropertiesUtil.getStringRequired(config, "experimentIdsKey");
  }

  /**
   * Resolves a template path from config and loads it from the Velocity engine, which works only
   * after Velocity.init has run in initInternal.
   */
  private Template newVelocityTemplate(final Configuration config, final String fileNameKey)
      throws InitializationException {
    String fileName = PropertiesUtil.getStringRequired(config, fileNameKey);
    return Velocity.getTemplate(fileName);
  }

  /**
   * The third constructor argument is fileNameKey, meaning the config key name such as
   * jsacEnvelopeFile, and not the resolved file path.
   */
  private VelocityEnvelope newVelocityEnvelope(final Configuration config, final String fileNameKey,
                                               final String contentTypeKey) throws InitializationException {
    String contentType = PropertiesUtil.getStringRequired(config, contentTypeKey);
    String fileName = PropertiesUtil.getStringRequired(config, fileNameKey);
    return new VelocityEnvelope(Velocity.getTemplate(fileName), contentType, fileNameKey);
  }

  @Override
  public boolean isTerminatedAcceptable() {
    return acceptTerminated;
  }

  /**
   * Handles one task: it sets per-thread logging, prepares each ad, formats the response and
   * writes the outcome back into the task. Formatter exceptions are logged and turned into a 400
   * no-ad response instead of being propagated.
   */
  @Override
  public void work(final Task task) {
    Marker marker = (Marker) task.getGarbage("traceMarker");
    try {
      // Both thread-locals are cleared in the finally block, so a pooled thread does not carry
      // this task's logger or trace marker into the next task.
      ThreadLocalLogger.set(task.getTaskLogger());
      ThreadLocalLogSystem.setTraceMarker(marker);
      // The formatter passes itself twice because it implements both TaskKeys and AdInfoKeys,
      // whose getters return the key names read in init.
      AccessorizedTask accessorizedTask = new AccessorizedTaskImpl(task, this, this);
      // Order matters: service templates are attached first, and addRichTextTemplates skips any ad
      // that already has a prepared template, so a service template takes precedence over a rich
      // text one.
      addServiceTemplates(accessorizedTask);
      addRichTextTemplates(accessorizedTask);
      // Each ad gets its own attempt() call, so ads in one task can differ in whether metrics are
      // enabled.
      addMetricExperimentFlag(accessorizedTask);

      task.getTaskLogger().debug("accessorizedTask.getRequestedFormat():" + accessorizedTask.getRequestedFormat());

      AdResponse adResponse = null;
      // Only these three exception kinds are caught; each one leaves adResponse null and falls
      // through to the no-ad branch.
      try {
        adResponse = adFormatter.format(accessorizedTask);
      } catch (EnvelopeException e) {
        task.getTaskLogger().error("Unable to construct envelope", e);
      } catch (AdTemplateException e) {
        task.getTaskLogger().error("Unable to construct formatted ad from template", e);
      } catch (RuntimeException e) {
        task.getTaskLogger().error("Runtime exception in ad formatter.", e);
      }

      // On success the five response parts go into task garbage under the configured output keys.
      if (adResponse != null) {
        task.putGarbage(outputCharsetKey, adResponse.getCharset());
        task.putGarbage(outputContentTypeKey, adResponse.getContentType());
        task.putGarbage(outputBytesKey, adResponse.getOutputBytes());
        task.putGarbage(responseCodeKey, adResponse.getStatusCode());
        task.putGarbage(headersKey, adResponse.getHeaderMap());
      } else {
        // In this branch nothing is written under the output bytes, charset or content type keys;
        // only the no-ad header and status 400 are set.
        task.getTaskLogger().error("No ad response obtained, using status=400.");
        task.putGarbage(headersKey, ImmutableMap.of("X-MKHOJ-NOAD", "True"));
        task.putGarbage(responseCodeKey, 400);
      }
    } finally {
      ThreadLocalLogger.remove();
      ThreadLocalLogSystem.remove();
    }
  }

  /**
   * Runs over all ads of the task, including those that received no prepared template.
   */
  private void addMetricExperimentFlag(AccessorizedTask accessorizedTask) {
    List<AccessorizedAd> accessorizedAds = accessorizedTask.getAccessorizedAds();
    for (AccessorizedAd accessorizedAd : accessorizedAds) {
      accessorizedAd.setMetricsEnabled(metricsExperimenter.attempt());
    }
  }

  /**
   * For each ad that carries a QualifiedTemplate, wraps its template in a PreparedTemplate; ads
   * without one are left for addRichTextTemplates.
   */
  private void addServiceTemplates(final AccessorizedTask accessorizedTask) {
    List<AccessorizedAd> accessorizedAds = accessorizedTask.getAccessorizedAds();
    for (AccessorizedAd accessorizedAd : accessorizedAds) {
      QualifiedTemplate qualifiedTemplate = accessorizedAd.getQualifiedTemplate();
      if (qualifiedTemplate != null) {
        PreparedTemplate preparedTemplate = new PreparedTemplate(qualifiedTemplate.getTemplate());
        accessorizedAd.setPreparedTemplate(preparedTemplate);
        ThreadLocalLogger.debug("Ad: ", accessorizedAd.getAdvertisement().getId(), " with creative: ",
            accessorizedAd.getCreativeEntity().getCreativeId(),
            " is getting a service template: " + qualifiedTemplate.getTemplateGuId());
      }
    }
  }

  /**
   * An ad receives a rich text template only when all four conditions hold: the task supports rich
   * text, the ad format is TEXT, the site exists and allows banners, and the ad has a non-empty
   * tile URL. For example, a TEXT ad with an empty tile URL on a site that allows banners gets no
   * template.
   */
  private void addRichTextTemplates(final AccessorizedTask accessorizedTask) {
    List<AccessorizedAd> accessorizedAds = accessorizedTask.getAccessorizedAds();
    Site site = accessorizedTask.getSite();
    // Computed once per task; a null site turns off rich text for every ad in it.
    boolean allowBanner = (site != null && site.allowBanner());
    for (AccessorizedAd accessorizedAd : accessorizedAds) {
      if (accessorizedAd.getPreparedTemplate() != null) {
        ThreadLocalLogger.debug("Ad: ", accessorizedAd.getAdvertisement().getId(), " with creative: ",
            accessorizedAd.getCreativeEntity().getCreativeId(),
            " already have template, so not attempting rich text template");
      } else {
        boolean allowTile = StringUtils.isNotEmpty(accessorizedAd.getAdvertisement().getAdTileUrl());
        if (accessorizedTask.hasRichTextSupport() && accessorizedAd.getAdvertisement().getAdFormat()
            .equals(CreativeType.TEXT)
            && allowBanner && allowTile) {
          PreparedTemplate preparedTemplate = richTextTemplateFactory.prepare(accessorizedAd);
          accessorizedAd.setPreparedTemplate(preparedTemplate);
          ThreadLocalLogger.debug("Ad: ", accessorizedAd.getAdvertisement().getId(), " with creative: ",
              accessorizedAd.getCreativeEntity().getCreativeId(), " is assigned rich text template");
        }
      }
    }
  }

  public String getInstanceName() {
    return instanceName;
  }

  /**
   * Like every key getter below, this returns null until init has read the key names.
   */
  @Override
  public String getSiteObjectKey() {
    return siteObjectKey;
  }

  @Override
  public String getAdInfoCTAKey() {
    return adInfoCTAKey;
  }

  @Override
  public String getAdEcpmKey() {
    // Returns the value read from the ecpmKey config entry.
    return ecpmKey;
  }

  @Override
  public String getIsBoltAcceptedKey() {
    return isBoltAcceptedKey;
  }
  
  @Override
  public String getMetricsEnabledKey() {
    return metricsEnabledKey;
  }
  
  @Override
  public String getAdGroupCustomFlagsKey() {
    return adGroupCustomFlagsKey;
  }

  @Override
  public String getSelectedAdsKey() {
    return selectedAdsKey;
  }

  @Override
  public String getRequestedFormatKey() {
    return requestedFormatKey;
  }

  @Override
  public String getRtbsRequestIdKey() {
    return rtbsRequestIdKey;
  }

  @Override
  public String getRtbsImpressionIdKey() {
    return rtbsImpressionIdKey;
  }

  @Override
  public String getAdCodeRequestKey() {
    return adCodeRequestKey;
  }

  @Override
  public String getAdCodeLanguageKey() {
    return adCodeLanguageKey;
  }

  @Override
  public String getAdCodeTypeKey() {
    return adCodeTypeKey;
  }

  @Override
  public String getOrigHandsetKey() {
    return origHandsetKey;
  }

  @Override
  public String getHandsetKey() {
    return handsetKey;
  }

  @Override
  public String getSdkVersionKey() {
    return sdkVersionKey;
  }

  @Override
  public String getIframeIdKey() {
    return iframeIdKey;
  }

  @Override
  public String getTargetKey() {
    return targetKey;
  }

  @Override
  public String getPlacementKey() {
    return placementKey;
  }

  @Override
  public String getThirdPartyAdTagKey() {
    return thirdPartyAdTagKey;
  }

  @Override
  public String getClickUrlKey() {
    return clickUrlKey;
  }

  @Override
  public String getTrackingCodesKey() {
    return trackingCodesKey;
  }

  @Override
  public String getBeaconUrlOutputKey() {
    return beaconUrlOutputKey;
  }

  @Override
  public String getAdCopyKey() {
    return adCopyKey;
  }

  @Override
  public String getImpressionIdKey() {
    return impressionIdKey;
  }

  @Override
  public String getRequestIdKey() {
    return requestIdKey;
  }

  @Override
  public String getAdGroupKey() {
    return adGroupKey;
  }

  @Override
  public String getMarketPlaceKey() {
    return marketPlaceKey;
  }

  @Override
  public String getCscBeaconUrlKey() {
    // Returns the value read from the cscBeaconURLOutputKey config entry.
    return cscBeaconURLOutputKey;
  }

  @Override
  public String getOutputCharsetKey() {
    return outputCharsetKey;
  }

  @Override
  public String getOutputContentTypeKey() {
    return outputContentTypeKey;
  }

  @Override
  public String getOutputBytesKey() {
    return outputBytesKey;
  }

  @Override
  public String getResponseCodeKey() {
    return responseCodeKey;
  }

  @Override
  public String getPreparedTemplateKey() {
    return preparedTemplateKey;
  }

  @Override
  public String getWindowsSdkKey() {
    return windowsSdkKey;
  }

  @Override
  public String getProcessedFinalLandingUrlKey() {
    return processedFinalLandingUrlKey;
  }

  @Override
  public String getProcessedClickTrackingUrlListKey() {
    return processedClickTrackingUrlListKey;
  }

  @Override
  public String getAsyncTypeKey() {
    return asyncTypeKey;
  }

  @Override
  public String getAsyncMethodKey() {
    return asyncMethodKey;
  }

  /**
   * Returns the key name read from the pingForUserDataKey config entry.
   */
  @Override
  public String isAppendBluekaiUrlKey() {
    return isAppendBluekaiUrlKey;
  }

  @Override
  public String getNormalizedUserIdKey() {
    // Returns the key name read from the nIdKey config entry.
    return normalizedUserIdKey;
  }

  @Override
  public String getCreativeEntityKey() {
    return creativeEntityKey;
  }

  @Override
  public String getProcessedLandingPageKey() {
    return processedLandingPageKey;
  }

  @Override
  public String getAdRequestTypeKey() {
    return adRequestTypeKey;
  }

  @Override
  public String getIsApiKey() {
    return isApiKey;
  }

  @Override
  public String getNamespaceKey() {
    return namespaceKey;
  }

  @Override
  public String getQualifiedTemplateKey() {
    return qualifiedTemplateKey;
  }

  @Override
  public String getExperimentIdsKey() {
    return experimentIdsKey;
  }
}
