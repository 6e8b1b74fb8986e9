/*
 * Read-only group of envelope parameter sets that share one request id, iframe id and no-fill
 * flag.
 */
package com.inmobi.adserve.adoutput.entity;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"httpNoContentIfNoFill", "iframeId", "requestId",
        "envelopeParamsList"})))
public class EnvelopeMultiContext {
    private final boolean httpNoContentIfNoFill;
    private final String iframeId;
    private final String requestId;
    private final List<EnvelopeParams> envelopeParamsList;
}
