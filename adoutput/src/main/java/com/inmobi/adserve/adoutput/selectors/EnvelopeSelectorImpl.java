/*
 * Maps a request's envelope criteria to one of several Envelope instances. The constructor reads
 * format-name sets from the shared UnifiedFormatterConfiguration and builds an immutable lookup
 * from each format to the envelope the builder supplied for it. IMAI formats are added only when
 * an IMAI envelope was set. selectEnvelope then tries three things in order: the JS ad-code case,
 * a lookup of the lowercased requested format, and finally a choice between the binary and the
 * pure envelope based on the ad code type and language.
 */
package com.inmobi.adserve.adoutput.selectors;

import com.google.common.collect.ImmutableMap;
import com.inmobi.adserve.adoutput.api.Envelope;
import com.inmobi.adserve.adoutput.api.EnvelopeSelector;
import com.inmobi.adserve.adoutput.config.UnifiedFormatterConfiguration;
import com.inmobi.adserve.adoutput.entity.EnvelopeCriteria;
import com.inmobi.adserve.adoutput.impl.VelocityEnvelope;
import com.inmobi.adserve.adoutput.log.ThreadLocalLogger;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Default envelope selector.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class EnvelopeSelectorImpl implements EnvelopeSelector {

    public final static class Builder {
        @Setter
        @NonNull
        private Envelope jsacEnvelope;
        @Setter
        @NonNull
        private Envelope pureEnvelope;
        @Setter
        @NonNull
        private Envelope xmlEnvelope;
        @Setter
        @NonNull
        private Envelope binaryEnvelope;

        @Setter
        @NonNull
        private Envelope rtbsJsonEnvelope;
        @Setter
        @NonNull
        private Envelope jsonEnvelope;
        @Setter
        @NonNull
        private Envelope nativeEnvelope;

        @Setter
        private VelocityEnvelope imaiEnvelope;

        private Builder() {
        }

        public EnvelopeSelectorImpl build() {
            return new EnvelopeSelectorImpl(this);
        }
    }

    /**
     * Lookups lowercase the requested format, so only lowercase configured format names can ever
     * match.
     */
    ImmutableMap<String, Envelope> formatToEnvelope;
    Envelope defaultEnvelope;
    Envelope jsacEnvelope;
    Envelope binaryEnvelope;

    public EnvelopeSelectorImpl(Builder builder) {
        UnifiedFormatterConfiguration config = UnifiedFormatterConfiguration.getInstance();
        // ImmutableMap.Builder.build throws IllegalArgumentException on a repeated key, so one
        // format name must not appear in two of the configured sets.
        ImmutableMap.Builder<String, Envelope> mapBuilder = new ImmutableMap.Builder<String, Envelope>();

        // Associating available envelopes with required formats
        for (String format : config.getXmlEnvelopeFormatSet()) {
            mapBuilder.put(format, builder.xmlEnvelope);
        }
        for (String format : config.getPureEnvelopeFormatSet()) {
            mapBuilder.put(format, builder.pureEnvelope);
        }
        for (String format : config.getRtbsJsonEnvelopeFormatSet()) {
            mapBuilder.put(format, builder.rtbsJsonEnvelope);
        }
        for (String format : config.getNativeEnvelopeFormatSet()) {
            mapBuilder.put(format, builder.nativeEnvelope);
        }
        for (String format : config.getJsonEnvelopeFormatSet()) {
            mapBuilder.put(format, builder.jsonEnvelope);
        }
        if (builder.imaiEnvelope != null) {
            for (String format : config.getImaiEnvelopeFormatSet()) {
                mapBuilder.put(format, builder.imaiEnvelope);
            }
        }
        formatToEnvelope = mapBuilder.build();
        // The pure envelope serves both its own configured formats and any request that no map
        // entry matches.
        defaultEnvelope = builder.pureEnvelope;
        jsacEnvelope = builder.jsacEnvelope;
        binaryEnvelope = builder.binaryEnvelope;

    }

    @Override
    public Envelope selectEnvelope(EnvelopeCriteria envelopeCriteria) {

        Envelope envelope = getEnvelopeInternal(envelopeCriteria);
        ThreadLocalLogger.debug("Selected envelope:", envelope);
        return envelope;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private Envelope getEnvelopeInternal(EnvelopeCriteria envelopeCriteria) {


        // For example, ad code request "JS" with format "xml" or a null format returns
        // jsacEnvelope before any lookup. With format "json" the request falls through to the map.
        // A null ad code request never takes this branch.
        if ("js".equalsIgnoreCase(envelopeCriteria.getAdCodeRequest())
                && !"json".equalsIgnoreCase(envelopeCriteria
                .getRequestedFormat())) {
            // Special handling for jsAdcode
            return jsacEnvelope;
        }

        String requestedFormat = envelopeCriteria.getRequestedFormat();
        ThreadLocalLogger.debug("Envelope Criteria: " + envelopeCriteria);

        Envelope envelope = null;
        // A null format skips the lookup and goes straight to the fallback choice below.
        if (requestedFormat != null) {
            envelope = formatToEnvelope.get(requestedFormat.toLowerCase());
        }

        // For advanced ads whose ad code language is not "specs", return the binary envelope
        if (envelope == null) {
            // For example, type "advanced" with language "html" or a null language gives
            // binaryEnvelope. Type "advanced" with language "SPECS", or any other type, gives the
            // pure envelope.
            if ("advanced".equalsIgnoreCase(envelopeCriteria.getAdCodeType()) &&
                    !"specs".equalsIgnoreCase(envelopeCriteria
                            .getAdCodeLanguage())) {
                return binaryEnvelope;
            } else {
                return defaultEnvelope;
            }
        } else {
            return envelope;
        }
    }
}
