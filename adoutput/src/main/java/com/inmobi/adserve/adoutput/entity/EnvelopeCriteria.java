/*
 * Immutable, final value holding four request strings; equals and hashCode compare all four.
 */
package com.inmobi.adserve.adoutput.entity;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"requestedFormat", "adCodeRequest", "adCodeLanguage",
        "adCodeType"})))
public final class EnvelopeCriteria {
    private String requestedFormat;
    private String adCodeRequest;
    private String adCodeLanguage;
    private String adCodeType;
}
