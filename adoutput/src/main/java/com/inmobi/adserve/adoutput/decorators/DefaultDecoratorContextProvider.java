/*
 * Builds a DecoratorContext for one ad from fields of the accessorized task (requested format,
 * experiment ids, SDK, handset) and of the accessorized ad and its ad group. getDecoratorContext
 * first derives two flags, imai async and bolt latency optimisation, from the requested format, ad
 * group settings and overlap with fixed experiment id sets. It then copies ad and task values into
 * the builder and looks up an imai base url keyed by the handset's device OS id. isAboveIos6
 * decides the store flag, and the class keeps no mutable state.
 */
package com.inmobi.adserve.adoutput.decorators;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.config.UnifiedFormatterConfiguration;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;
import com.inmobi.adserve.adoutput.log.ThreadLocalLogger;
import com.inmobi.phoenix.batteries.util.SetOperations;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.handset.Handset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DefaultDecoratorContextProvider implements DecoratorContextProvider {
    /**
     * Overlap with these ids enables imai async only when the ad group's imai rule matched.
     */
    private static final Set<Integer> imaiExperimentIds = ImmutableSet.of(2000, 2001, 2002, 2003, 2004, 2005,
            2006, 2007, 2008, 2009);
    /**
     * Overlap with these ids enables imai async without the rule, for PROMOTE_APP ad groups with a
     * non-blank final landing url.
     */
    private static final Set<Integer> imaiNoRuleExperimentIds = ImmutableSet.of(2500, 2501, 2502, 2503, 2504, 2505,
            2506, 2507,
            2508, 2509);
    /**
     * Overlap with these ids enables bolt only when the ad group's bolt rule matched.
     */
    private static final Set<Integer> boltExperimentIds = ImmutableSet.of(1000, 1001, 1002, 1003, 1004, 1005,
            1006, 1007,
            1008, 1009);
    /**
     * Overlap with these ids enables bolt for PROMOTE_APP ad groups with a non-blank final landing
     * url, without the rule.
     */
    private static final Set<Integer> boltNoRuleExperimentIds = ImmutableSet.of(1500, 1501, 1502, 1503,
            1504, 1505, 1506,
            1507, 1508, 1509);
    /**
     * Presence of this exact id alone turns on compiled bolt.
     */
    private static final int compiledBoltExperimentId = 1100;
    private static final int PROMOTE_APP = 1;

    @Override
    public DecoratorContext getDecoratorContext(AccessorizedTask accessorizedTask,
            AccessorizedAd accessorizedAd) {
        // A native request forces imai async, bolt and the hidden web view on, whatever the
        // experiments say.
        boolean isNativeRequest = "native".equalsIgnoreCase(accessorizedTask.getRequestedFormat());
        // With no ad there is nothing to decorate, so the caller gets null instead of a context.
        if (accessorizedAd == null) {
            return null;
        }
        AdGroup adGroup = accessorizedAd.getAdGroup();
        // Both flag derivations read the ad group, so a missing one fails fast here.
        Preconditions.checkNotNull(adGroup);

        final DecoratorContext.Builder decoratorContextBuilder = DecoratorContext.newBuilder();
        final List<Integer> experimentIdList = accessorizedTask.getExperimentIds();
        // A null list becomes an empty set, which overlaps none of the experiment sets and leaves
        // both flags at their base values.
        Set<Integer> experimentIds = experimentIdList == null ? new HashSet<Integer>()
                : new HashSet<Integer>(experimentIdList);

        // If async/bolt flags are not explicitly set, try deriving them from experiment Id
        boolean adGroupAllowsImai = isNativeRequest || adGroup.isAsyncMode();
        // The rule-based set takes precedence: with ids {2003, 2503} and an unmatched rule, the
        // flag stays false even for a PROMOTE_APP group with a landing url.
        if (SetOperations.isAnyElementCommon(experimentIds, imaiExperimentIds)) {
            adGroupAllowsImai = adGroupAllowsImai || adGroup.isImaiRuleMatched();
            ThreadLocalLogger.debug("Running imai async experiment : ", experimentIds);
            ThreadLocalLogger.debug("Adgroup allow imai async : ", adGroupAllowsImai);
        } else if (SetOperations.isAnyElementCommon(experimentIds, imaiNoRuleExperimentIds)) {
            // For these experiments, the objective and landing url check replaces the rule match.
            adGroupAllowsImai = adGroupAllowsImai ||
                    (adGroup.getTargeting().getObjectiveId() == PROMOTE_APP && StringUtils.isNotBlank(adGroup
                            .getFinalLandingUrl()));
            ThreadLocalLogger.debug("Running imai async experiment : ", experimentIds);
            ThreadLocalLogger.debug("Adgroup allow imai async : ", adGroupAllowsImai);
        }

        boolean adGroupAllowsBolt = isNativeRequest || adGroup.isLatencyOptimized();
        // Experiments are checked only when the flag is still false and ids exist, with the same
        // precedence as imai: ids {1001, 1501} only consult isBoltRuleMatched.
        if (!adGroupAllowsBolt && CollectionUtils.isNotEmpty(experimentIds)) {
            if (SetOperations.isAnyElementCommon(experimentIds, boltExperimentIds)) {
                adGroupAllowsBolt = adGroupAllowsBolt || adGroup.isBoltRuleMatched();
                ThreadLocalLogger.debug("Running bolt experiment : ", experimentIds);
            } else if (SetOperations.isAnyElementCommon(experimentIds, boltNoRuleExperimentIds)) {
                adGroupAllowsBolt = adGroupAllowsBolt ||
                        (adGroup.getTargeting().getObjectiveId() == PROMOTE_APP && StringUtils.isNotBlank(adGroup
                                .getFinalLandingUrl()));
                ThreadLocalLogger.debug("Running bolt no rule experiment : ", experimentIds);
            }
        }
        decoratorContextBuilder.setClickServerUrl(accessorizedAd.getClickUrl());
        ThreadLocalLogger.debug("marketplace: ", accessorizedAd.getMarketPlace());
        String landingUrl = accessorizedAd.getProcessedLandingPage();
        String adMeta = accessorizedAd.getCreativeEntity().getAdMeta();
        String beaconUrl = accessorizedAd.getBeaconUrl();

        decoratorContextBuilder.setFinalLandingUrl(accessorizedAd.getFinalLandingUrl());
        decoratorContextBuilder.setTrackingCodes(accessorizedAd.getTrackingCodes());
        // Any call-to-action other than web, ignoring case, gives false.
        decoratorContextBuilder.setIsWeb(accessorizedAd.getCta().equalsIgnoreCase("web"));
        decoratorContextBuilder.setNs(accessorizedAd.getNamespace());

        decoratorContextBuilder.setAsyncEnabled(adGroupAllowsImai);
        decoratorContextBuilder.setAppId(adGroup.getAppId());
        decoratorContextBuilder.setUseSkStore(isAboveIos6(accessorizedTask));
        decoratorContextBuilder.setClickTrackingUrlList(accessorizedAd.getClickTrackingUrlList());
        // True only when the advertisement's format is TWO_PIECE.
        decoratorContextBuilder.setTwoPieceRm(accessorizedAd.getAdvertisement().getAdFormat()
                .equals(CreativeType.TWO_PIECE));
        // MRAID js is required unless the ad code request is JS, ignoring case; a null request
        // also requires it.
        decoratorContextBuilder.setRequireMraidJs(!"JS".equalsIgnoreCase(accessorizedTask.getAdCodeRequest()));
        decoratorContextBuilder.setAppendBluekaiUrl(accessorizedTask.isAppendBluekaiUrl());
        decoratorContextBuilder.setNormalizedUserId(accessorizedTask.getNormalizedUserId());
        decoratorContextBuilder.setLandingUrl(landingUrl);
        decoratorContextBuilder.setAdMeta(adMeta);
        decoratorContextBuilder.setBeaconUrl(beaconUrl);
        decoratorContextBuilder.setContentProvider(accessorizedAd.getCreativeEntity().getContentProvider()
                .toString());
        decoratorContextBuilder.setApi(accessorizedTask.isApi());
        // Set for every creative content type other than HTML.
        decoratorContextBuilder.setNotTpat(!accessorizedAd.getCreativeEntity().getCreativeContentType()
                .equals(CreativeContentType.HTML));
        decoratorContextBuilder.setSdkVersion(accessorizedTask.getSdkVersion());
        // Needs all three: a Windows SDK, an ad that is not rich media, and the ad code language
        // SWPH.
        decoratorContextBuilder.setWindowsCsSdk(accessorizedTask.isWindowsSdk() && !accessorizedAd.isRichMedia()
                && "SWPH".equalsIgnoreCase(accessorizedTask.getAdCodeLanguage()));
        decoratorContextBuilder.setLatencyOptimised(adGroupAllowsBolt);
        decoratorContextBuilder.setHttpNotWeb(accessorizedAd.isHttpNotWeb());
        // Any SDK version other than the string 0 counts as an InMobi SDK, null included.
        decoratorContextBuilder.setInMobiSdk(!"0".equalsIgnoreCase(accessorizedTask.getSdkVersion()));

        // Compiled bolt is decided independently of the bolt flag derived above.
        boolean compiledBolt = experimentIds.contains(compiledBoltExperimentId);
        boolean metricEnabled = accessorizedAd.getMetricsEnabled();
        if (compiledBolt) {
            ThreadLocalLogger.debug("Enabling bolt compilation.");
        }
        if (metricEnabled) {
            ThreadLocalLogger.debug("Enabling metrics.");
        }
        decoratorContextBuilder.setCompiledBolt(compiledBolt);
        decoratorContextBuilder.setMetricsEnabled(metricEnabled);
        decoratorContextBuilder.setHiddenWebView(isNativeRequest);

        // The map key is the device OS id as text, or unknown without a handset; a key absent from
        // the map leaves the imai base url null.
        String platformType;
        Handset handset = accessorizedTask.getHandset();
        if (handset != null) {
            platformType = String.valueOf(handset.getDeviceOsId());
        }
        else {
            platformType = "unknown";
        }
        String imaiBaseUrl = UnifiedFormatterConfiguration.getInstance().getBaseImaiMraidMap().get(platformType);
        decoratorContextBuilder.setImaiBaseUrl(imaiBaseUrl);

        return decoratorContextBuilder.build();
    }

    private List<String> getScriptList(List<String> trackingScript) {
        List<String> scriptList = new ArrayList<>();
        for (String script : trackingScript) {
            scriptList.add(script);
        }
        return scriptList;
    }

    /**
     * True only with a handset whose device OS id is 5 and major OS version is at least 6: OS id 5
     * with version 5.1 gives false, and no handset gives false.
     */
    public boolean isAboveIos6(AccessorizedTask accessorizedTask) {
        Handset handset = accessorizedTask.getHandset();
        return (handset != null && handset.getDeviceOsId() == 5 && handset.getOsMajorVersion() >= 6.0);
    }
}
