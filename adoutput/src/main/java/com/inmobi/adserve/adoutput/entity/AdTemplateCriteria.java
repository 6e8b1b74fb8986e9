/*
 * Immutable value that pairs a creative content type and creative type with a prepared template,
 * created through its generated builder.
 */
package com.inmobi.adserve.adoutput.entity;

import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class AdTemplateCriteria {

    private CreativeContentType creativeContentType;
    private CreativeType creativeType;
    private PreparedTemplate template;    
}
