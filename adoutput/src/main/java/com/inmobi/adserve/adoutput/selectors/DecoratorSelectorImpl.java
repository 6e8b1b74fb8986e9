/*
 * Builds a Decorator for a task and ad by trying an ordered list of decorator specs and using the
 * first one that accepts them. The builder fixes the order as JSON, IMAI, Bolt, then basic, so an
 * earlier spec wins whenever several would accept. On each call the context provider first derives
 * a DecoratorContext, which the chosen spec gets when it makes its ad context provider. The spec
 * also makes an envelope context provider, and both are wrapped in a DecoratorImpl. If no spec
 * accepts, the call throws IllegalStateException.
 */
package com.inmobi.adserve.adoutput.selectors;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.api.Decorator;
import com.inmobi.adserve.adoutput.api.DecoratorSelector;
import com.inmobi.adserve.adoutput.decorators.BasicDecoratorSpec;
import com.inmobi.adserve.adoutput.decorators.BoltDecoratorSpec;
import com.inmobi.adserve.adoutput.decorators.DecoratorContextProvider;
import com.inmobi.adserve.adoutput.decorators.DecoratorImpl;
import com.inmobi.adserve.adoutput.decorators.DecoratorSpec;
import com.inmobi.adserve.adoutput.decorators.ImaiDecoratorSpec;
import com.inmobi.adserve.adoutput.decorators.JSONDecoratorSpec;
import com.inmobi.adserve.adoutput.decorators.adcontext.AdContextProvider;
import com.inmobi.adserve.adoutput.decorators.envelope.EnvelopeContextProvider;
import com.inmobi.adserve.adoutput.entity.DecoratorContext;
import com.inmobi.adserve.adoutput.log.ThreadLocalLogger;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Picks the first decorator spec that accepts the task and ad.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class DecoratorSelectorImpl implements DecoratorSelector {
    /**
     * Immutable, so the priority order set by the builder stays fixed for the selector's life;
     * getDecorators walks it front to back.
     */
    ImmutableList<DecoratorSpec> decoratorSpecList;
    DecoratorContextProvider decoratorContextProvider;

    /**
     * Package-private, so callers outside the package go through newBuilder, which supplies the
     * specs in their fixed order.
     */
    DecoratorSelectorImpl(ImmutableList<DecoratorSpec> decoratorSpecList,
                          DecoratorContextProvider decoratorContextProvider) {
        this.decoratorContextProvider = decoratorContextProvider;
        this.decoratorSpecList = decoratorSpecList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder {
        @Setter
        @NonNull
        private ImaiDecoratorSpec imaiDecoratorSpec;
        @Setter
        @NonNull
        private JSONDecoratorSpec jsonDecoratorSpec;
        @Setter
        @NonNull
        private BoltDecoratorSpec boltDecoratorSpec;
        @Setter
        @NonNull
        private BasicDecoratorSpec basicDecoratorSpec;
        @Setter
        @NonNull
        private DecoratorContextProvider decoratorContextProvider;

        private Builder() {
        }

        public DecoratorSelectorImpl build() {
            // A setter that was never called leaves its field null, which the setter's own check
            // cannot catch, so the four specs are checked again here.
            Preconditions.checkNotNull(imaiDecoratorSpec);
            Preconditions.checkNotNull(boltDecoratorSpec);
            Preconditions.checkNotNull(basicDecoratorSpec);
            Preconditions.checkNotNull(jsonDecoratorSpec);

            // List position is selection priority: if both the JSON and the basic spec accept, the
            // JSON spec is picked.
            return new DecoratorSelectorImpl(
                    ImmutableList.of(jsonDecoratorSpec, imaiDecoratorSpec,
                            boltDecoratorSpec, basicDecoratorSpec),
                    decoratorContextProvider);
        }
    }

    @Override
    public Decorator getDecorators(
            AccessorizedTask accessorizedTask,
            AccessorizedAd accessorizedAd) {
        // The context is computed once per call, before any spec is tried, and only the selected
        // spec uses it.
        DecoratorContext decoratorContext =
                decoratorContextProvider.getDecoratorContext(accessorizedTask,
                        accessorizedAd);
        ThreadLocalLogger.debug("DecoratorContext: ", decoratorContext);

        for (DecoratorSpec decoratorSpec : decoratorSpecList) {
            ThreadLocalLogger.debug("Seeing if decorator accepts task: ",
                    decoratorSpec);
            // Only accept decides selection; the loop returns at the first true, so later specs
            // are never asked.
            if (decoratorSpec.accept(accessorizedTask, accessorizedAd)) {
                ThreadLocalLogger.debug("Selected decorator spec:",
                        decoratorSpec);

                // The ad side gets the shared decorator context, while the envelope side is built
                // from the task and ad alone.
                AdContextProvider adContextProvider =
                        decoratorSpec.newAdContextProvider(accessorizedTask,
                                decoratorContext, accessorizedAd);
                EnvelopeContextProvider envelopeContextProvider =
                        decoratorSpec.newEnvelopeContextProvider(
                                accessorizedTask, accessorizedAd);

                return new DecoratorImpl(adContextProvider,
                        envelopeContextProvider);
            }
        }

        // Reached only when every spec in the list rejected the task and ad.
        throw new IllegalStateException(
                "None of the decorators got selected.");
    }
}
