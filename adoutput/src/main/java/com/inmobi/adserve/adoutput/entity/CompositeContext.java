/*
 * Immutable pairing of an optional ad context with a required envelope context, with generated
 * getters, equality and toString.
 */
package com.inmobi.adserve.adoutput.entity;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Getter
public final class CompositeContext {

    /**
     * The parameter names let bean-aware tools map properties onto this constructor; a null
     * envelopeContext throws NullPointerException before either field is set.
     */
    @ConstructorProperties({"adContext", "envelopeContext"})
    public CompositeContext(final AdContext adContext, @NonNull final EnvelopeContext envelopeContext) {
        this.adContext = adContext;
        this.envelopeContext = envelopeContext;
    }

    // AdContext is optional and may be null
    private final AdContext adContext;

    @NonNull
    private final EnvelopeContext envelopeContext;
}
