/*
 * Wraps already formatted ads into a complete AdResponse using a Velocity envelope template. build
 * either returns an empty 204 response at once, or renders the template with the helper tool, the
 * configuration, the first envelope params' context and formatted ad, and the whole multi context.
 * The response carries the configured content type and, when present, the first impression id as
 * the "im-id" header. toString returns the configured name.
 */
package com.inmobi.adserve.adoutput.impl;

import com.inmobi.adserve.adoutput.api.Envelope;
import com.inmobi.adserve.adoutput.api.EnvelopeException;
import com.inmobi.adserve.adoutput.config.UnifiedFormatterConfiguration;
import com.inmobi.adserve.adoutput.entity.EnvelopeMultiContext;
import com.inmobi.adserve.adoutput.response.AdResponse;

import java.beans.ConstructorProperties;
import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Ad Envelope implementation using Velocity.
 */
public class VelocityEnvelope implements Envelope {
	private final Template template;
	private final String contentType;
	private final String name;
	
	/* (non-Javadoc)
	 * @see com.inmobi.adserve.adoutput.api.Envelope#build(com.inmobi.adserve.adoutput.entity.EnvelopeMultiContext)
	 */
	@Override
	public AdResponse build(final EnvelopeMultiContext envelopeMultiContext) throws EnvelopeException {
	    // The 204 with an empty body needs both an empty params list and the no-fill flag; an
	    // empty list without the flag still renders the template, with env and formattedAd left
	    // undefined.
	    if (envelopeMultiContext.getEnvelopeParamsList().isEmpty() && envelopeMultiContext.isHttpNoContentIfNoFill()) {
	      return AdResponse.newBuilder().setStatusCode(204).setContentType(contentType).setOutputString("").build();
	    }

		final VelocityContext velocityContext = new VelocityContext();
		velocityContext.put("tool", Helper.getInstance());
		velocityContext.put("config", UnifiedFormatterConfiguration.getInstance());
		
		if (!envelopeMultiContext.getEnvelopeParamsList().isEmpty()) {
			// Only the first envelope params are exposed directly to the template.
			velocityContext.put("env", envelopeMultiContext.getEnvelopeParamsList().get(0).getEnvelopeContext());
			velocityContext.put("formattedAd", envelopeMultiContext.getEnvelopeParamsList().get(0).getFormattedAd());
		}
		// The full multi context is exposed so a template can reach every envelope params entry,
		// not just the first.
		velocityContext.put("envelopeMultiContext", envelopeMultiContext);
		
		final StringWriter writer = new StringWriter();
		try {
			template.merge(velocityContext, writer);
		} catch (MethodInvocationException e) {
			throw new EnvelopeException(e);
		} catch (ParseErrorException e) {
			throw new EnvelopeException(e);
		} catch (ResourceNotFoundException e) {
			throw new EnvelopeException(e);
		}
		
		// No status code is set on this path, unlike the 204 branch above.
		AdResponse.Builder responseBuilder = AdResponse.newBuilder().setOutputString(writer.toString())
				.setContentType(contentType);
		
		if (envelopeMultiContext.getEnvelopeParamsList().size() > 0) {
			// Only the first params' impression id is used, and its envelope context must be
			// non-null here; a null id simply omits the header.
			String imId = 
				envelopeMultiContext.getEnvelopeParamsList().get(0).getEnvelopeContext().getImpressionId();
			if (imId != null) {
				responseBuilder.setHeader("im-id", imId);
			}
		}
		
		return responseBuilder.build();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return name;
	}

	@ConstructorProperties({"template", "contentType", "name"})
	public VelocityEnvelope(final Template template, final String contentType, final String name) {
		this.template = template;
		this.contentType = contentType;
		this.name = name;
	}

}
