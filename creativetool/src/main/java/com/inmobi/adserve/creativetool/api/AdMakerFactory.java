/*
 * Builds the three output workers once, together with the site and key providers they need, and
 * then hands out AdMakers that all share these same instances. The constructor loads
 * configuration.properties from the classpath and gives each worker its own prefixed subset. The
 * repositories the workers look up are EasyMock nice mocks that return fixed sample data. Lombok
 * @Getter exposes every field so AdMakerInternal can fill a task and run the workers on it.
 */
package com.inmobi.adserve.creativetool.api;

import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;

import com.google.common.io.Resources;
import com.inmobi.adserve.adoutput.AdCopyCreator;
import com.inmobi.adserve.adoutput.ThirdPartyAdTagsReplaceWorker;
import com.inmobi.adserve.adoutput.UnifiedFormatter;
import com.inmobi.adserve.adoutput.adapters.AdInfoKeys;
import com.inmobi.adserve.adoutput.adapters.TaskKeys;
import com.inmobi.adserve.adoutput.repository.DnsExceptionRepository;
import com.inmobi.adserve.creativetool.helper.SiteProvider;
import com.inmobi.adserve.entity.GeoCity;
import com.inmobi.adserve.entity.GeoState;
import com.inmobi.adserve.repository.GeoCityRepository;
import com.inmobi.adserve.repository.GeoStateRepository;
import com.inmobi.phoenix.data.RepositoryLocator;
import com.inmobi.phoenix.entity.site.Site;
import com.inmobi.phoenix.exception.InitializationException;
import com.inmobi.phoenix.exception.RepositoryException;
import com.inmobi.phoenix.logging.DebugLogger;

import lombok.Getter;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

@Getter
public class AdMakerFactory {
  private final AdCopyCreator adCopyCreator;
  private final ThirdPartyAdTagsReplaceWorker thirdPartyAdTagsReplaceWorker;
  private final UnifiedFormatter unifiedFormatter;
  private final AdInfoKeys adInfoKeys;
  private final TaskKeys taskKeys;
  private final Site site;
  /**
   * This logger is also passed to DebugLogger.init and to each worker's init, and AdMakerInternal
   * uses it to log writer failures.
   */
  private final Logger logger = Logger.getLogger(AdMakerFactory.class);

  /**
   * Resolved through Guava's Resources.getResource, which throws IllegalArgumentException when the
   * resource is absent, so the constructor fails if the file is not on the classpath.
   */
  private static final String configFile = "configuration.properties";

  /**
   * Returns a new AdMakerImpl on each call; it holds only this factory, and the per-render state
   * is created inside makeAd.
   */
  public AdMaker getAdMaker() {
    return new AdMakerImpl(this);
  }

  public AdMakerFactory() throws InitializationException, ConfigurationException, RepositoryException {
    DebugLogger.init(logger, logger);
    SiteProvider siteProvider = new SiteProvider();
    site = siteProvider.createSite();

    // subset strips the prefix, so a key such as Worker.AdCopyCreator.x reaches that worker as x.
    Configuration fileConfig = new PropertiesConfiguration(Resources.getResource(configFile));
    Configuration adCopyCreatorConfig = fileConfig.subset("Worker.AdCopyCreator");
    Configuration thirdPartyAdTagsConfig = fileConfig.subset("Worker.ThirdPartyAdTagsReplaceWorker");
    Configuration unifiedFormatterConfig = fileConfig.subset("Worker.UnifiedFormatter");
    // A nice mock returns null, 0 or false for any call not recorded here, so getFromBannerMap
    // gives a URL only for the three IDs listed, and it does so any number of times.
    DnsExceptionRepository mockDnsRepository = createNiceMock(DnsExceptionRepository.class);
    expect(mockDnsRepository.getFromBannerMap(220)).andReturn("http://r.skr.edge.cdn.example/FileData/").anyTimes();
    expect(mockDnsRepository.getFromBannerMap(164)).andReturn("http://r.chn.edge.cdn.example/FileData/").anyTimes();
    expect(mockDnsRepository.getFromBannerMap(20)).andReturn("http://r.edge.cdn.example/FileData/").anyTimes();
    // Expectations must be recorded before replay. Each mock is replayed only after all of its
    // expect calls.
    replay(mockDnsRepository);
    GeoCityRepository mockGeoCityRepository = createNiceMock(GeoCityRepository.class);
    // Both sample entities use id 1, so only getGeoCity(1) and getGeoState(1) return data; any
    // other id gets the nice default of null.
    GeoCity sampleGeoCity = new GeoCity(1, "city", 1, 1, 1, 1);
    expect(mockGeoCityRepository.getGeoCity(1)).andReturn(sampleGeoCity).anyTimes();
    replay(mockGeoCityRepository);
    GeoStateRepository mockGeoStateRepository = createNiceMock(GeoStateRepository.class);
    GeoState sampleGeoState = new GeoState(1, "state", 1, 1);
    expect(mockGeoStateRepository.getGeoState(1)).andReturn(sampleGeoState).anyTimes();
    replay(mockGeoStateRepository);
    // The locator answers for the three repository names only, each expected once. It is shared by
    // the two workers whose init receives it below.
    RepositoryLocator repoLocator = createNiceMock(RepositoryLocator.class);
    expect(repoLocator.getRepositoryInstance("geoCityRepository")).andReturn(mockGeoCityRepository).once();
    expect(repoLocator.getRepositoryInstance("geoStateRepository")).andReturn(mockGeoStateRepository).once();
    expect(repoLocator.getRepositoryInstance("dnsExceptionRepository")).andReturn(mockDnsRepository).once();
    replay(repoLocator);

    adCopyCreator = new AdCopyCreator();
    thirdPartyAdTagsReplaceWorker = new ThirdPartyAdTagsReplaceWorker();
    unifiedFormatter = new UnifiedFormatter();
    // AdCopyCreator and ThirdPartyAdTagsReplaceWorker get the mocked locator, while
    // UnifiedFormatter is given null in its place.
    adCopyCreator.init(logger, adCopyCreatorConfig, "AdCopyCreator", repoLocator);
    thirdPartyAdTagsReplaceWorker.init(logger, thirdPartyAdTagsConfig, "ThirdPartyAdTagsReplaceWorker", repoLocator);
    unifiedFormatter.init(logger, unifiedFormatterConfig, "UnifiedFormatter", null);
    // The same UnifiedFormatter instance serves as both TaskKeys and AdInfoKeys, so
    // AdMakerInternal stores task values under key names supplied by the formatter itself.
    taskKeys = unifiedFormatter;
    adInfoKeys = unifiedFormatter;
  }
}
