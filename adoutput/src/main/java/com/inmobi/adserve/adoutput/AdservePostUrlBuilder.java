package com.inmobi.adserve.adoutput;

import com.inmobi.iat.furlong.enhance.EnhancedUrls;
import com.inmobi.iat.furlong.enhance.IatUrlAndFinalUrlEnhancer;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.core.Worker;
import com.inmobi.phoenix.data.RepositoryLocator;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.exception.InitializationException;
import com.inmobi.phoenix.logging.DebugLogger;
import com.inmobi.phoenix.util.PropertiesUtil;
import com.inmobi.phoenix.worker.urlbuilder.util.ReplaceInstruction;

import java.net.URI;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * Sets the processed final url, tracking url and click tracking urls on the respective adInfo.
 * An IAT tracking url is enhanced together with the final url by IatUrlAndFinalUrlEnhancer.
 *
 */
public class AdservePostUrlBuilder implements Worker {

    private String instanceName;
    private boolean acceptTerminated;
    private String urlBuilderReplaceInstructionListKey;
    private String processedFinalLandingUrlKey;
    private String processedClickTrackingUrlListKey;
    private String processedLandingPageKey;
    private String adGroupKey;

    @Override
    public String getInstanceName() {
        return instanceName;
    }

    @Override
    public void init(final Logger sysLogger, final Configuration config, final String workerName,
            final RepositoryLocator repoLocator) throws InitializationException {
        if (null != sysLogger && null != workerName && null != config) {
            instanceName = workerName;
            // Defaults to false when the property is absent.
            acceptTerminated = config.getBoolean("acceptTerminated", false);
            urlBuilderReplaceInstructionListKey = PropertiesUtil.getStringRequired(config,
                    "urlBuilderReplaceInstructionListKey");
            processedFinalLandingUrlKey = PropertiesUtil.getStringRequired(config, "processedFinalLandingUrlKey");
            processedClickTrackingUrlListKey = PropertiesUtil.getStringRequired(config,
                    "processedClickTrackingUrlListKey");
            processedLandingPageKey = PropertiesUtil.getStringRequired(config, "processedLandingPageKey");
            adGroupKey = PropertiesUtil.getStringRequired(config, "adGroupKey");
        } else {
            throw new InitializationException("null as a value for any input parameters is not acceptable by init method.");
        }
    }

    @Override
    public boolean isTerminatedAcceptable() {
        return acceptTerminated;
    }

    @Override
    public void work(final Task task) {
        final DebugLogger logger = task.getTaskLogger();
        final List<ReplaceInstruction> replaceInstructionList = (List<ReplaceInstruction>) task
                .getGarbage(urlBuilderReplaceInstructionListKey);
        // This list is filled by AdservePrepareUrlBuilder. If it is absent or empty, no ad gets
        // processed URLs.
        if (CollectionUtils.isEmpty(replaceInstructionList)) {
            logDebug(logger, "Empty ReplaceInstructionList, returning");
            return;
        }

        for (final ReplaceInstruction replaceInstruction : replaceInstructionList) {
            // Instructions without an owner are skipped. An owner must be a RuntimeAdInfo.
            if (replaceInstruction.getOwner() != null) {
                final RuntimeAdInfo adInfo = (RuntimeAdInfo) replaceInstruction.getOwner();
                final List<String> processedUrlList = replaceInstruction.getReplacedUrlList();

                if (CollectionUtils.isNotEmpty(processedUrlList)) {
                    String finalLandingUrl = null;
                    // size counts the entries before the click trackers: 2 with a final landing
                    // URL, 1 without. Example: [final, tracking, c1, c2] gives tracking at index 1
                    // and clicks [c1, c2]. This must match the order built in
                    // AdservePrepareUrlBuilder.
                    int size = 2;
                    AdGroup adGroup = (AdGroup) adInfo.getAdInfo(adGroupKey);
                    if (StringUtils.isNotEmpty(adGroup.getFinalLandingUrl())) {
                        // Order of URLs is final url, tracking url, click tracking urls
                        finalLandingUrl = processedUrlList.get(0);
                    } else {
                        // Order of URLs is tracking url, click tracking urls
                        size--;
                    }

                    String trackingUrl = processedUrlList.get(size - 1);

                    if (processedUrlList.size() > size) {
                        // subList is a view on the processed list, not a copy.
                        adInfo.setAdInfo(processedClickTrackingUrlListKey, processedUrlList.subList(size, processedUrlList.size()));
                    }

                    // The IAT enhancement needs both URLs, and the tracking host must match the
                    // IAT pattern.
                    if (StringUtils.isNotBlank(trackingUrl) && StringUtils.isNotBlank(finalLandingUrl)
                            && isIAT(logger, trackingUrl)) {
                        IatUrlAndFinalUrlEnhancer enhancer = new IatUrlAndFinalUrlEnhancer();
                        EnhancedUrls enhancedUrls = enhancer.enhanceIatUrlAndFinalUrl(trackingUrl, finalLandingUrl);
                        trackingUrl = enhancedUrls.getEnhancedIatTrackingUrl();
                        finalLandingUrl = enhancedUrls.getEnhancedFinalUrl();
                    }

                    // Blank values are not written, so any value already under these keys stays.
                    if (StringUtils.isNotBlank(finalLandingUrl)) {
                        adInfo.setAdInfo(processedFinalLandingUrlKey, finalLandingUrl);
                    }
                    if (StringUtils.isNotBlank(trackingUrl)) {
                        adInfo.setAdInfo(processedLandingPageKey, trackingUrl);
                    }
                } else {
                    logDebug(logger, "Unknown error processedUrlList is empty");
                }
                logDebug(logger, "Processed url list for the ad ", adInfo.getAdvertisement().getAdId(), " and adgroup ", adInfo.getAdvertisement().getAdGroupId(), " is ", replaceInstruction.getReplacedUrlList());
            }
        }

    }

    /**
     * Matches on the host suffix. A null URL, a URL with no host, or a URL that URI.create rejects
     * gives false. The pattern starts with a dot, so the bare domain alone does not match.
     */
    public boolean isIAT(DebugLogger logger, String url)  {
        final String iatPattern = ".appsdt.com";
        if (url == null) {
            return false;
        }

        try {
            final URI landingPage = URI.create(url);
            final String landingPageHost = landingPage.getHost();

            if (landingPageHost == null) {
                return false;
            } else {
                return landingPageHost.endsWith(iatPattern);
            }
        } catch (IllegalArgumentException e) {
            logger.error("Illegal landing page url", e);
            return false;
        }
    }

    /**
     * Arguments are joined only when debug is enabled, and nothing is logged if they join to an
     * empty string.
     */
    private static void logDebug(DebugLogger logger, Object... args) {
        if (logger.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            for (Object arg : args) {
                builder.append(arg);
            }
            if (builder.length() > 0) {
                logger.debug(builder.toString());
            }
        }
    }
}
