/*
 * Pairs a Velocity template with an optional context of preset values; equality, hashing and
 * toString cover both fields.
 */
package com.inmobi.adserve.adoutput.entity;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

@ToString
@EqualsAndHashCode
public class PreparedTemplate {

    @NonNull
    @Getter
    private final Template template;

    @Nullable
    @Getter
    private final VelocityContext implicitContext;

    public PreparedTemplate(Template template) {
        // The single-argument form leaves the implicit context null.
        this(template, null);
    }

    public PreparedTemplate(Template template, @Nullable VelocityContext implicitContext) {
        // This explicit Guava check throws IllegalArgumentException on a null template, so
        // getTemplate never returns null.
        Preconditions.checkArgument(template != null, "Template can't be null.");
        this.template = template;
        this.implicitContext = implicitContext;
    }

}
