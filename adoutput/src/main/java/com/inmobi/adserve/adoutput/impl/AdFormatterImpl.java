/*
 * Turns a task's prepared ads into one ad response. For each ad, in list order, a decorator
 * supplies a composite context, and a template picked from the creative's type, content type and
 * prepared template renders the ad context. Each rendered ad is paired with its envelope context.
 * One envelope, chosen from task-level fields, then wraps every pair together with a no-content
 * flag, the iframe id and the request id.
 */
package com.inmobi.adserve.adoutput.impl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.api.AdFormatter;
import com.inmobi.adserve.adoutput.api.AdTemplate;
import com.inmobi.adserve.adoutput.api.AdTemplateException;
import com.inmobi.adserve.adoutput.api.Decorator;
import com.inmobi.adserve.adoutput.api.DecoratorSelector;
import com.inmobi.adserve.adoutput.api.Envelope;
import com.inmobi.adserve.adoutput.api.EnvelopeException;
import com.inmobi.adserve.adoutput.api.EnvelopeSelector;
import com.inmobi.adserve.adoutput.api.TemplateSelector;
import com.inmobi.adserve.adoutput.config.UnifiedFormatterConfiguration;
import com.inmobi.adserve.adoutput.entity.AdTemplateCriteria;
import com.inmobi.adserve.adoutput.entity.CompositeContext;
import com.inmobi.adserve.adoutput.entity.EnvelopeCriteria;
import com.inmobi.adserve.adoutput.entity.EnvelopeMultiContext;
import com.inmobi.adserve.adoutput.entity.EnvelopeParams;
import com.inmobi.adserve.adoutput.response.AdResponse;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lombok builds the constructor with the three selectors in field order and records those names
 * under ConstructorProperties.
 */
@EqualsAndHashCode
@ToString
@AllArgsConstructor(onConstructor = @_(@ConstructorProperties({"envelopeSelector", "decoratorSelector", "templateSelector"})))
public class AdFormatterImpl implements AdFormatter {

    private final EnvelopeSelector envelopeSelector;
    // Asked once per ad, with both the task and that ad.
    private final DecoratorSelector decoratorSelector;
    // Fed criteria from each ad's creative, so ads in one task may render through different
    // templates.
    private final TemplateSelector templateSelector;

    /**
     * Method to format the accessorised ad.<br/>
     * 1. adDecorator object is selected for the task and the ad.<br/>
     * 2. Using the decorator object, a composite context is constructed.<br/>
     * 3. A rule based selection of template is made, on the basis of the properties of creative.<br/>
     * 4. Using the selected template, the composite context and the envelope properties, EnvelopeParams is constructed.<br/>
     * 5. A rule based selection of the envelope is made.<br/>
     * 6. The rule based envelope and envelope params is passed, to get an output of an adResponse.<br/>
     * 
     * @return AdResponse built by the selected envelope.
     */
    @Override
    public AdResponse format(final AccessorizedTask accessorizedTask)
            throws EnvelopeException, AdTemplateException {
        // An empty list skips the loop and leaves the params list empty; the envelope still runs
        // and decides what an empty response is, e.g. BinaryEnvelope returns its no-fill body.
        final List<AccessorizedAd> accessorizedAds = accessorizedTask.getAccessorizedAds();
        // Filled in ad order, so an envelope reading only the first entry gets the first ad.
        final List<EnvelopeParams> envelopeParamsList = Lists.newArrayList();
        for (final AccessorizedAd accessorizedAd : accessorizedAds) {

            // 1.
            final Decorator decorator = decoratorSelector.getDecorators(accessorizedTask, accessorizedAd);

            // 2.
            final CompositeContext compositeContext = decorator.getCompositeContext();
            final CreativeEntity creativeEntity = accessorizedAd.getCreativeEntity();
            final AdTemplateCriteria adTemplateCriteria =
                    AdTemplateCriteria.builder().creativeType(creativeEntity.getCreativeType())
                            .creativeContentType(creativeEntity.getCreativeContentType())
                            .template(accessorizedAd.getPreparedTemplate()).build();
            // 3.
            final AdTemplate adTemplate = templateSelector.selectTemplate(adTemplateCriteria);

            // Only the ad context reaches the template; the envelope context passes on unchanged
            // in the params.
            final String formattedAd = adTemplate.format(compositeContext.getAdContext());
            // 4.
            envelopeParamsList.add(new EnvelopeParamsImpl(formattedAd, compositeContext.getEnvelopeContext()));

        }

        // 5.
        final EnvelopeCriteria envelopeCriteria =
                new EnvelopeCriteria(accessorizedTask.getRequestedFormat(), accessorizedTask.getAdCodeRequest(),
                        accessorizedTask.getAdCodeLanguage(), accessorizedTask.getAdCodeType());
        // Chosen after the loop from task fields alone, so no single ad affects which envelope
        // wraps them all.
        final Envelope envelope = envelopeSelector.selectEnvelope(envelopeCriteria);
        final ImmutableSet<String> noContentFormats = UnifiedFormatterConfiguration.getInstance().getNoContentFormatSet();
        // 6.
        final String requestedFormat = accessorizedTask.getRequestedFormat();
        // Lowercasing with Locale.US keeps the lookup the same under every default locale, e.g.
        // HTML is looked up as html; a null format skips the lookup and counts as content-bearing.
        final boolean noContent = requestedFormat != null && noContentFormats.contains(requestedFormat.toLowerCase(Locale.US));
        final String requestId = accessorizedTask.getRequestId();
        final EnvelopeMultiContext envelopeMultiContext =
                new EnvelopeMultiContext(noContent, accessorizedTask.getIframeId(), requestId, envelopeParamsList);
        return envelope.build(envelopeMultiContext);
    }
}
