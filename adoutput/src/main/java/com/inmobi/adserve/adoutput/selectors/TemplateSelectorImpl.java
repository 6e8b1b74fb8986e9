/*
 * Chooses the Velocity ad template for an ad. The builder takes five raw Velocity templates, and
 * the constructor wraps each one once as a PreparedTemplate inside a VelocityAdTemplate, so later
 * calls reuse those objects. selectTemplate prefers a template carried by the criteria itself.
 * Otherwise it picks one of the five by creative content type, and two-piece sprout creatives are
 * sent to the banner template.
 */
package com.inmobi.adserve.adoutput.selectors;

import com.inmobi.adserve.adoutput.api.AdTemplate;
import com.inmobi.adserve.adoutput.api.AdTemplateException;
import com.inmobi.adserve.adoutput.api.TemplateSelector;
import com.inmobi.adserve.adoutput.entity.AdTemplateCriteria;
import com.inmobi.adserve.adoutput.entity.PreparedTemplate;
import com.inmobi.adserve.adoutput.impl.VelocityAdTemplate;
import com.inmobi.adserve.adoutput.log.ThreadLocalLogger;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.apache.velocity.Template;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class TemplateSelectorImpl implements TemplateSelector {

    public final static class Builder {
        @Setter
        @NonNull
        private Template bannerTemplate;
        @Setter
        @NonNull
        private Template textTemplate;
        @Setter
        @NonNull
        private Template thirdPartyTemplate;
        @Setter
        @NonNull
        private Template sproutTemplate;
        @Setter
        @NonNull
        private Template jsonTemplate;

        private Builder() {
        }

        public TemplateSelectorImpl build() {
            return new TemplateSelectorImpl(this);
        }
    }

    /**
     * Created once in the constructor and shared by every selectTemplate call that does not bring
     * its own template.
     */
    AdTemplate bannerTemplate;
    AdTemplate textTemplate;
    AdTemplate thirdPartyTemplate;
    AdTemplate sproutTemplate;
    AdTemplate jsonTemplate;

    private TemplateSelectorImpl(Builder builder) {
        this.bannerTemplate =
                new VelocityAdTemplate(new PreparedTemplate(
                        builder.bannerTemplate));
        this.textTemplate =
                new VelocityAdTemplate(new PreparedTemplate(builder.textTemplate));
        this.thirdPartyTemplate =
                new VelocityAdTemplate(new PreparedTemplate(
                        builder.thirdPartyTemplate));
        this.sproutTemplate =
                new VelocityAdTemplate(new PreparedTemplate(
                        builder.sproutTemplate));
        this.jsonTemplate =
                new VelocityAdTemplate(new PreparedTemplate(builder.jsonTemplate));
    }

    @Nullable
    @Override
    public AdTemplate selectTemplate(AdTemplateCriteria criteria)
            throws AdTemplateException {
        // A template in the criteria overrides the type-based choice and gets a fresh wrapper on
        // each call instead of a cached one.
        if (criteria.getTemplate() != null) {
            ThreadLocalLogger.debug("Selected predefined template(possibly rich): ", criteria.getTemplate());
            return new VelocityAdTemplate(criteria.getTemplate());
        }

        return determineFromFormat(criteria);

    }

    public static Builder newBuilder() {
        return new Builder();
    }


    private AdTemplate determineFromFormat(AdTemplateCriteria criteria) {
        // Checked before the switch because SPROUT on its own would pick the sprout template; a
        // TWO_PIECE sprout creative uses the banner template instead.
        if (criteria.getCreativeType() == CreativeType.TWO_PIECE
                && criteria.getCreativeContentType() == CreativeContentType.SPROUT) {
            ThreadLocalLogger.debug("Selected banner Template. (two piece).");
            return bannerTemplate;
        }

        // Switching on a null content type throws NullPointerException; enum values not listed
        // here reach the default branch.
        switch (criteria.getCreativeContentType()) {
            case TEXT:
                ThreadLocalLogger.debug("Selected text Template.");
                return textTemplate;
            case BANNER:
                ThreadLocalLogger.debug("Selected banner Template.");
                return bannerTemplate;
            case SPROUT:
                ThreadLocalLogger.debug("Selected sprout Template.");
                return sproutTemplate;
            case HTML:
                ThreadLocalLogger.debug("Selected third party Template.");
                return thirdPartyTemplate;
            case JSON:
                ThreadLocalLogger.debug("Selected json template.");
                return jsonTemplate;

            // IllegalArgumentException is unchecked, so it reaches the caller outside the
            // AdTemplateException declared on selectTemplate.
            default:
                throw new IllegalArgumentException("Creative-Content-Type: "
                        + criteria.getCreativeContentType()
                        + " is not natively supported in adoutput");
        }


    }

}
