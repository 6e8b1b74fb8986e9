/*
 * Immutable pair of one rendered ad and its envelope context, built per ad by the formatter and
 * read back by an envelope.
 */
package com.inmobi.adserve.adoutput.impl;

import com.inmobi.adserve.adoutput.entity.EnvelopeContext;
import com.inmobi.adserve.adoutput.entity.EnvelopeParams;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor(onConstructor = @_(@ConstructorProperties({"formattedAd", "envelopeContext"})))
public class EnvelopeParamsImpl implements EnvelopeParams {

    private final String formattedAd;
    private final EnvelopeContext envelopeContext;
}
