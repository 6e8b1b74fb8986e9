/*
 * Builds a Site entity filled with placeholder values. Defaults sit in fields, and createSite
 * passes each field, plus several inline constants, through one Site.Builder chain. Every call
 * starts a new builder, so the provider can be reused. The mutable defaults tagList and
 * siteCategories are passed by reference, though, so every Site built from one provider is given
 * the same set instances. Only enableBolt has a setter. The three package-private fields can also
 * be assigned directly by classes in this package.
 */
package com.inmobi.adserve.creativetool.helper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.inmobi.phoenix.entity.site.CategoryWeight;
import com.inmobi.phoenix.entity.site.Site;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SiteProvider {

  /**
   * Numeric id for setId, kept apart from the string siteIdStr that goes to setSiteId.
   */
  private Long                             siteId             = 123l;

  private String                           siteIdStr          = "siteId";

  private String                           siteName           = "testSiteName";

  private int                              siteType           = 1;

  private URI                              siteUrl            = URI
                                                                  .create("http://www.publisher.example/");

  private String                           publisherId        = "publisherId";

  private Site.SiteStatus                  siteStatus         = Site.SiteStatus.ACTIVE;

  private boolean                          beaconEnabled      = true;

  private boolean                          acceptDemog        = true;

  /**
   * Passed to setSiteCategory, not to a setter of its own name.
   */
  private int                              isAdult            = 0;

  private int                              allowBanner        = 1;

  private double                           pubShare           = 0.1;

  private int                              platform           = 1;

  private boolean                          isManual           = false;

  /**
   * Empty Guava ImmutableSet, as is contentPreferences below.
   */
  private Set<Long>                        flexCategories     = ImmutableSet
                                                                  .of();

  private Set<Integer>                     contentPreferences = ImmutableSet
                                                                  .of();

  /**
   * A TreeSet with no comparator, so anything added later must have a natural ordering.
   */
  private SortedSet<Integer>               tagList            = new TreeSet<Integer>();

  private boolean                          isDefaultPresent   = false;

  private Boolean                          acceptRichMediaOnWeb = true;

  private boolean                          acceptSelfServe      = false;

  private boolean                          acceptThirdPartyAds  = false;

  private String                           advAdInclFlag        = "advAdInclFlag";

  /**
   * Also a comparator-less TreeSet, so CategoryWeight elements need a natural ordering to be
   * added.
   */
  private SortedSet<CategoryWeight> siteCategories = new TreeSet<CategoryWeight>();

  /**
   * Empty Guava ImmutableMap, passed to setSiteDemogMap.
   */
  private Map<String, SortedSet<CategoryWeight>>                              siteDemogMap       = ImmutableMap
                                                                                                     .of();

  private boolean                          allowCategoryTargeting = true;

  private String                                                              status             = "status";

  /**
   * Both the CPC and CPM floors default to zero.
   */
  private double                                                              cpcFloor           = 0d;

  private double                                                              cpmFloor           = 0d;

  private boolean                          isCPMOnly            = false;

  private boolean                          isTestMode           = false;

  /**
   * Left null, and passed as null to setTestDeviceIds, as testIpList is to setTestIpList.
   */
  private Set<String>                      testDeviceIds        = null;

  private Set<String>                      testIpList           = null;

  private boolean                          isNfrEnabled         = false;

  private int                              domainTraffic        = 1;

  /**
   * Package-private, like enableEcpmGoal and ecpmGoal, so code in this package can set them
   * directly.
   */
  boolean                                  enableBolt           = true;

  boolean                                  enableEcpmGoal       = false;

  double                                   ecpmGoal             = 1.0;
  
  /**
   * Returns the result of a single builder chain. Field values are read when the call is made, so
   * setEnableBolt must run first to change the bolt flag.
   */
  public Site createSite() {
    // Constants not backed by fields: setIsRtaSite with no argument, device orientation 1, all
    // default templates enabled, null inclusion lists, system template fallback on and default
    // site slot id 0.
    final Site site = new Site.Builder()
        .setId(siteId)
        .setSiteId(siteIdStr)
        .setSiteName(siteName)
        .setSiteType(siteType)
        .setSiteUrl(siteUrl)
        .setPublisherId(publisherId)
        .setSiteStatus(siteStatus)
        .setBeaconEnabled(beaconEnabled)
        .setAcceptDemog(acceptDemog)
        .setPubShare(pubShare)
        .setSiteCategory(isAdult)
        .setAllowBanner(allowBanner)
        .setSitePlatform(platform)
        .setIsManual(isManual)
        .setFlexCategories(flexCategories)
        .setContentPreferences(contentPreferences)
        .setTagList(tagList)
        .setIsDefaultPresent(isDefaultPresent)
        .setAcceptSelfServe(acceptSelfServe)
        .setAcceptRichMediaOnWeb(acceptRichMediaOnWeb)
        .setAcceptThirdPartyAds(acceptThirdPartyAds)
        .setIsRtaSite()
        .setAdvAdInclFlag(advAdInclFlag)
        .setSiteCategories(siteCategories)
        .setSiteDemogMap(siteDemogMap)
        .setAllowCategoryTargeting(allowCategoryTargeting)
        .setStatus(status)
        .setCpcFloor(cpcFloor)
        .setCpmFloor(cpmFloor)
        .setIsCpmOnly(isCPMOnly)
        .setIsTestMode(isTestMode)
        .setTestDeviceIds(testDeviceIds)
        .setEnableBolt(enableBolt)
        .setEnableEcpmGoal(enableEcpmGoal)
        .setEcpmGoal(ecpmGoal)
        .setTestIpList(testIpList)
        .setIsNfrEnabled(isNfrEnabled)
        .setCommonDeviceOrientation(1)
        .setEnableAllDefaultTemplates(true)
        .setDefaultTemplateInclusionList(null)
        .setCustomTemplateInclusionList(null)
        .setEnableSystemTemplateFallback(true)
        .setDomainTraffic(domainTraffic)
        .setDefaultSiteSlotId(0l).build();
    return site;
  }

  
  /**
   * The only setter here, and it affects only Sites created after it is called.
   */
  public void setEnableBolt(boolean aEnableBolt) {
    enableBolt  = aEnableBolt;
  }
  
}
