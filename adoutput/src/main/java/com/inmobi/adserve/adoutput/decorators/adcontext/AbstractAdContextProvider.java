/*
 * Assembles the AdContext a renderer needs from one request task and one chosen ad. getAdContext
 * takes the ad-level builder, which in turn asks for a single CreativeContext. Subclasses add
 * creative fields by overriding the protected builder methods, while the public entry point stays
 * final. Creative fields come from the wrapped ad, its creative entity, the serving unit, the
 * decorator context and the singleton formatter configuration. Prefix and suffix strings come from
 * merging two Velocity templates. All state is fixed at construction, so each call rebuilds the
 * whole context from the same inputs.
 */
package com.inmobi.adserve.adoutput.decorators.adcontext;

import com.google.common.collect.ImmutableList;
import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.config.UnifiedFormatterConfiguration;
import com.inmobi.adserve.adoutput.entity.AdContext;
import com.inmobi.adserve.adoutput.entity.CreativeContext;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;
import com.inmobi.adserve.adoutput.impl.Helper;
import com.inmobi.phoenix.entity.advertisement.Ad;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.creative.AdTagCreative;
import com.inmobi.phoenix.entity.advertisement.creative.BannerCreative;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.advertisement.creative.RichMediaSproutCreative;
import com.inmobi.phoenix.entity.servingunit.ServingUnit;
import com.inmobi.phoenix.entity.site.Site;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * Implements a joint providing facility for the {@link AdContext} object in the context of the AccessorizedTask and AccessorizedAd that wrap around
 * the advertisement. The AdContext is all the contextual information that the renderer requires to build up the creative.
 */
public abstract class AbstractAdContextProvider implements AdContextProvider {

    private final AccessorizedTask accessorizedTask;

    private final AccessorizedAd accessorizedAd;

    /**
     * Cached from accessorizedAd in the constructor, as is servingUnit; both are then read in the
     * builders without null checks.
     */
    private final Ad advertisement;

    private final ServingUnit servingUnit;

    private final DecoratorContext decoratorContext;

    private final Template prefixTemplate;

    private final Template suffixTemplate;

    /**
     * Creates an AbstractAdContextProvider for given input parameters.
     *
     * @param accessorizedTask
     * @param decoratorContext
     * @param prefixTemplate
     * @param suffixTemplate
     * @param accessorizedAd
     */
    public AbstractAdContextProvider(final AccessorizedTask accessorizedTask,
            final DecoratorContext decoratorContext, // XXX: move out
            final Template prefixTemplate,
            final Template suffixTemplate,
            final AccessorizedAd accessorizedAd) {
        this.accessorizedTask = accessorizedTask;
        this.accessorizedAd = accessorizedAd;
        // accessorizedAd is dereferenced here, so a null ad fails at construction rather than when
        // the context is built.
        this.advertisement = accessorizedAd.getAdvertisement();
        this.servingUnit = accessorizedAd.getSelectedServingUnit();
        this.decoratorContext = decoratorContext;
        this.prefixTemplate = prefixTemplate;
        this.suffixTemplate = suffixTemplate;
    }

    @Override
    public final AdContext getAdContext() {
        // This is the only public entry point, and it is final, so subclasses change the output
        // only by overriding the two builder methods.
        return this.newAdContextBuilder().build();
    }

    protected CreativeContext buildCreativeContext() {
        // Calls the possibly overridden newCreativeContextBuilder, so subclass additions such as
        // click or touch actions end up in the built creative.
        return this.newCreativeContextBuilder().build();
    }

    protected AdContext.AdContextBuilder newAdContextBuilder() {
        final Site site = accessorizedTask.getSite();
        // A missing site gives an empty site id and disallows banners instead of failing.
        final String siteIdBase36 = (null == site) ? "" : site.getIdBase36();
        final boolean allowBanner = null != site && site.allowBanner();
        AdContext.AdContextBuilder builder = AdContext.builder();
        builder.setSdkVersion(accessorizedTask.getSdkVersion());
        builder.setSiteId36(siteIdBase36);
        builder.setAllowBanner(allowBanner);
        // MRAID JS is required unless the ad code request is "JS" in any letter case. A null
        // request also counts as requiring it, because equalsIgnoreCase returns false for null.
        builder.setRequireMraidJs(!"JS".equalsIgnoreCase(accessorizedTask.getAdCodeRequest()));
        // The creative list always holds exactly one creative context, the one for this provider's
        // single ad.
        builder.setCreativeList(ImmutableList.of(this.buildCreativeContext()));
        // Supply size comes from the serving unit's slot, whereas the creative's width and height
        // further down come from the creative entity's actual size.
        builder.setSupplyWidth(servingUnit.getSlotWidth());
        builder.setSupplyHeight(servingUnit.getSlotHeight());
        return builder;
    }

    protected CreativeContext.Builder newCreativeContextBuilder() {
        /** Common fields **/
        final String adCopy = accessorizedAd.getAdCopy();
        // Passed through validateTarget, so the context only ever carries a permitted lowercase
        // target or the configured default.
        final String target = validateTarget(accessorizedTask.getTarget());

        /** Rich Media specific field **/
        String altText = "";
        // The creative entity is dereferenced here and further down without a null check, so it
        // must be present.
        CreativeEntity creativeEntity = accessorizedAd.getCreativeEntity();
        // Alt text is read only for BANNER and BANNER_URL types, both of which hold a
        // BannerCreative value. Every other type keeps the empty string.
        if (creativeEntity.getCreativeType() ==  CreativeType.BANNER) {
            altText = ((BannerCreative)creativeEntity.getValue()).getAltText();
        } else if (creativeEntity.getCreativeType() == CreativeType.BANNER_URL) {
            altText = ((BannerCreative)creativeEntity.getValue()).getAltText();
        }
        String externalId = null;
        // The external id is set only for SPROUT content and otherwise stays null.
        if (creativeEntity.getCreativeContentType() == CreativeContentType.SPROUT) {
            RichMediaSproutCreative sproutCreative = (RichMediaSproutCreative) creativeEntity.getValue();
            externalId = sproutCreative.getExternalId();
        }

        /* CreativeContext builder */
        final CreativeContext.Builder creativeContextBuilder = CreativeContext.newBuilder();

        // A non-empty final landing URL wins. When it is null or empty, the processed landing page
        // is used instead.
        if( StringUtils.isNotEmpty(accessorizedAd.getFinalLandingUrl())) {
            creativeContextBuilder.setOpeningLandingUrl( accessorizedAd.getFinalLandingUrl() );
        }  else {
            creativeContextBuilder.setOpeningLandingUrl( accessorizedAd.getProcessedLandingPage() );
        }

        creativeContextBuilder.setNs(decoratorContext.getNs());
        creativeContextBuilder.setActionName(accessorizedAd.getCta());
        creativeContextBuilder.setAdExternalId(externalId);
        creativeContextBuilder.setAdId36(advertisement.getIdBase36());
        creativeContextBuilder.setAdImpressionId(accessorizedAd.getImpressionId());
        creativeContextBuilder.setAdText(adCopy);
        creativeContextBuilder.setAltText(altText);
        // The same ad copy string is used as ad text, banner URL and script source. Which of these
        // matters depends on the creative type the renderer handles.
        creativeContextBuilder.setBannerUrl(adCopy);
        creativeContextBuilder.setBeaconUrl(accessorizedAd.getBeaconUrl());
        creativeContextBuilder.setFontSize(servingUnit.getFontSize());
        creativeContextBuilder.setScriptSrc(adCopy);
        // The directory part of the ad copy, as computed by baseUrl, or null when there is no
        // slash.
        creativeContextBuilder.setSproutScriptBase(baseUrl(adCopy));
        creativeContextBuilder.setTarget(target);
        creativeContextBuilder.setTileUrl(advertisement.getAdTileUrl());
        creativeContextBuilder.setThirdPartyHtml(accessorizedAd.getThirdPartyAdTag());
        creativeContextBuilder.setPadding(servingUnit.getPadding());
        creativeContextBuilder.setHeight(creativeEntity.getActualHeight());
        creativeContextBuilder.setWidth(creativeEntity.getActualWidth());
        // Prefix and suffix are rendered fresh on every build by merging the two templates.
        creativeContextBuilder.setPrefix(this.buildPrefix());
        creativeContextBuilder.setSuffix(this.buildSuffix());
        creativeContextBuilder.setClickServerUrl(accessorizedAd.getClickUrl());
        creativeContextBuilder.setCompiledBolt(decoratorContext.isCompiledBolt());
        creativeContextBuilder.setMetricsEnabled(decoratorContext.isMetricsEnabled());
        creativeContextBuilder.setMeta(accessorizedAd.getFullMeta());
        creativeContextBuilder.setBannerUrlPrefix(UnifiedFormatterConfiguration.getInstance().getBannerUrlPrefix());
        // Beacon and TPIT firing flags are set only for HTML content, whose value is cast to
        // AdTagCreative. For other content these builder fields are left untouched.
        if (accessorizedAd.getCreativeEntity().getCreativeContentType().equals(CreativeContentType.HTML)) {
            AdTagCreative tpatCreative = (AdTagCreative)accessorizedAd.getCreativeEntity().getValue();
            creativeContextBuilder.setFiresBeaconUrl(tpatCreative.isFiresBeaconUrl());
            creativeContextBuilder.setFiresTpit(tpatCreative.isFiresTpit());
        }
        creativeContextBuilder.setTrackingCodes(accessorizedAd.getTrackingCodes());
        creativeContextBuilder.setJsonObject(accessorizedAd.getCreativeEntity().getJsonObject());
        // The constant is compared first, so a creative type that is not INTERSTITIAL, including
        // null, gives false.
        creativeContextBuilder.setInterstitial(CreativeType.INTERSTITIAL.equals(accessorizedAd.getCreativeEntity().getCreativeType()));

        return creativeContextBuilder;
    }


    private boolean isSendRenderEvent(AccessorizedAd accessorizedAd) {
        CreativeEntity creativeEntity = accessorizedAd.getCreativeEntity();
        if (null == creativeEntity || creativeEntity.getCreativeType().equals(CreativeType.INTERSTITIAL)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns adCopy up to and including its last slash. For example, "cdn/x/ad.js" becomes
     * "cdn/x/". Null input, or a string with no slash, gives null.
     */
    private String baseUrl(final String adCopy) {
        if (null == adCopy) {
            return null;
        } else {
            final int lastIndex = adCopy.lastIndexOf('/');
            if (lastIndex != -1) {
                return adCopy.substring(0, lastIndex + 1);
            } else {
                return null;
            }
        }
    }

    /**
     * Lowercases the target with Locale.US so the match does not depend on the server's default
     * locale. It then returns that lowercase form if the configured permissible set contains it,
     * and the configured default target otherwise. For example, "_Blank" comes back as "_blank"
     * only if "_blank" is in the set. A null target is mapped to an empty string before the
     * lookup.
     */
    private String validateTarget(final String target) {
        final UnifiedFormatterConfiguration config = UnifiedFormatterConfiguration.getInstance();
        final Set<String> permissibleTargets = config.getPermissibleTargets();
        final String targetLower = (target != null) ? target.toLowerCase(Locale.US) : "";
        if (permissibleTargets.contains(targetLower)) // TODO use enum for
                                                      // targets (or put it in
                                                      // DB?)
        {
            return targetLower;
        } else {
            return config.getDefaultTarget();
        }
    }

    private String buildPrefix() {
        return templateMerge(prefixTemplate);
    }

    private String buildSuffix() {
        return templateMerge(suffixTemplate);
    }


    /**
     * Builds a new VelocityContext for each merge, exposing the Helper tool, the decorator context
     * under "creative", the formatter configuration under "config" and the ad under "logger".
     * Templates can refer only to these four names. Output is collected in memory and returned as
     * one string.
     */
    private String templateMerge(final Template template) {
        final VelocityContext velocityContext = new VelocityContext();
        velocityContext.put("tool", Helper.getInstance());
        velocityContext.put("creative", decoratorContext);
        velocityContext.put("config", UnifiedFormatterConfiguration.getInstance());
        velocityContext.put("logger", accessorizedAd);

        final StringWriter stringWriter = new StringWriter();
        template.merge(velocityContext, stringWriter);
        return stringWriter.toString();
    }

    /** {{ SIMPLE GETTERS **/
    AccessorizedTask getAccessorizedTask() {
        // These package-private accessors let subclasses in this package read the state fixed by
        // the constructor.
        return accessorizedTask;
    }

    AccessorizedAd getAccessorizedAd() {
        return accessorizedAd;
    }

    Ad getAdvertisement() {
        return advertisement;
    }

    ServingUnit getServingUnit() {
        return servingUnit;
    }
    DecoratorContext getDecoratorContext() {
        return decoratorContext;
    }

    Template getPrefixTemplate() {
        return prefixTemplate;
    }

    Template getSuffixTemplate() {
        return suffixTemplate;
    }
    /** }} SIMPLE GETTERS **/
}
