/*
 * Renders one ad through a prepared Velocity template. Each format call builds a fresh
 * VelocityContext, layered over the prepared template's implicit context when there is one. It
 * adds the helper tool, the configuration singleton, the ad and its first creative, then merges
 * the template into a StringWriter and returns the text. Velocity's resource, parse and
 * method-invocation failures come back as AdTemplateException. Equality and hash depend only on
 * the prepared template.
 */
package com.inmobi.adserve.adoutput.impl;

import com.inmobi.adserve.adoutput.api.AdTemplate;
import com.inmobi.adserve.adoutput.api.AdTemplateException;
import com.inmobi.adserve.adoutput.config.UnifiedFormatterConfiguration;
import com.inmobi.adserve.adoutput.entity.AdContext;
import com.inmobi.adserve.adoutput.entity.CreativeContext;
import com.inmobi.adserve.adoutput.entity.PreparedTemplate;

import java.beans.ConstructorProperties;
import java.io.StringWriter;
import java.util.List;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Velocity ad template implementation.
 */
public class VelocityAdTemplate implements AdTemplate {
	private final PreparedTemplate preparedTemplate;

	/*
	 * (non-Javadoc)
	 * @see
	 * com.inmobi.adserve.adoutput.api.AdTemplate#format(com.inmobi.adserve
	 * .adoutput.entity.AdContext)
	 */
	@Override
	public String format(final AdContext adContext) throws AdTemplateException {
		VelocityContext velocityContext;

		// Create velocity context from implicit context if available.
		final VelocityContext implicitContext = preparedTemplate.getImplicitContext();
		if (implicitContext != null) {
			// Wrapping the implicit context as an inner context means the puts below go to this
			// per-call outer context and only shadow its values, so the shared implicit context is
			// not written to by concurrent calls.
			velocityContext = new VelocityContext(implicitContext);
		} else {
			velocityContext = new VelocityContext();
		}

		// Add tools, config and the ad to the runtime context.
		velocityContext.put("tool", Helper.getInstance());
		velocityContext.put("config", UnifiedFormatterConfiguration.getInstance());
		velocityContext.put("ad", adContext);
		// getCreativeList must not return null; an empty list leaves "first" unset, so the
		// template sees $first as undefined.
		final List<CreativeContext> creativeContextList = adContext.getCreativeList();
		if (!creativeContextList.isEmpty()) {
			velocityContext.put("first", adContext.getCreativeList().get(0));
		}

		StringWriter writer = new StringWriter();
		try {
			// Only these three Velocity exceptions are wrapped; any other exception from merge
			// propagates unchanged.
			preparedTemplate.getTemplate().merge(velocityContext, writer);
		} catch (ResourceNotFoundException e) {
			throw new AdTemplateException(e);
		} catch (ParseErrorException e) {
			throw new AdTemplateException(e);
		} catch (MethodInvocationException e) {
			throw new AdTemplateException(e);
		}
		return writer.toString();
	}

	@ConstructorProperties("preparedTemplate")
	public VelocityAdTemplate(final PreparedTemplate preparedTemplate) {
		this.preparedTemplate = preparedTemplate;
	}

	@Override
	public String toString() {
		return "VelocityAdTemplate(preparedTemplate=" + preparedTemplate + ")";
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof VelocityAdTemplate)) {
			return false;
		}
		final VelocityAdTemplate other = (VelocityAdTemplate) o;
		// canEqual lets a subclass that overrides it refuse equality with a base instance, keeping
		// equals symmetric.
		if (!other.canEqual(this)) {
			return false;
		}
		final Object thisPreparedTemplate = preparedTemplate;
		final Object otherPreparedTemplate = other.preparedTemplate;
		if (thisPreparedTemplate == null ? otherPreparedTemplate != null
				: !thisPreparedTemplate.equals(otherPreparedTemplate)) {
			return false;
		}
		return true;
	}

	public boolean canEqual(final Object other) {
		return other instanceof VelocityAdTemplate;
	}

	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		final Object thisPreparedTemplate = preparedTemplate;
		// A null template gives 1*31+0 = 31; otherwise the result is 31 plus the template's own
		// hash.
		result = result * PRIME + (thisPreparedTemplate == null ? 0 : thisPreparedTemplate.hashCode());
		return result;
	}

}
