/*
 * Forwards Velocity's internal log messages to an SLF4J logger, tagging each with a Marker held
 * per thread so that one task's rendering logs can be picked out. Callers set the marker before
 * rendering and remove it afterwards; with none set, a null marker is passed.
 */
package com.inmobi.adserve.adoutput.log;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Class to pipe velocity logs into the debug framework using a marker.
 */
public class ThreadLocalLogSystem implements LogChute {

	private static final Logger log = LoggerFactory.getLogger(ThreadLocalLogSystem.class);

	/**
	 * Pooled threads keep their marker until remove is called, so a later task would otherwise
	 * inherit the previous one's marker.
	 */
	private static final ThreadLocal<Marker> traceMarker = new ThreadLocal<Marker>();

	public static void setTraceMarker(Marker marker) {
		traceMarker.set(marker);
	}

	public static void remove() {
		traceMarker.remove();
	}

	@Override
	public void init(final RuntimeServices rs) throws Exception {
	}

	@Override
	public void log(final int level, final String message) {
		// Velocity's debug, info, warn and error levels map one to one; any other level, including
		// trace, falls to SLF4J trace.
		switch (level) {
		case DEBUG_ID:
			log.debug(traceMarker.get(), message);
			break;
		case INFO_ID:
			log.info(traceMarker.get(), message);
			break;
		case WARN_ID:
			log.warn(traceMarker.get(), message);
			break;
		case ERROR_ID:
			log.error(traceMarker.get(), message);
			break;
		default:
			log.trace(traceMarker.get(), message);
		}
	}

	@Override
	public void log(final int level, final String message, final Throwable t) {
		switch (level) {
		case DEBUG_ID:
			log.debug(traceMarker.get(), message, t);
			break;
		case INFO_ID:
			log.info(traceMarker.get(), message, t);
			break;
		case WARN_ID:
			log.warn(traceMarker.get(), message, t);
			break;
		case ERROR_ID:
			log.error(traceMarker.get(), message, t);
			break;
		default:
			log.trace(traceMarker.get(), message, t);
		}
	}

	@Override
	public boolean isLevelEnabled(final int level) {
		// Uses the same level mapping as log, so Velocity can skip building messages that would be
		// dropped.
		switch (level) {
		case DEBUG_ID:
			return log.isDebugEnabled(traceMarker.get());
		case INFO_ID:
			return log.isInfoEnabled(traceMarker.get());
		case WARN_ID:
			return log.isWarnEnabled(traceMarker.get());
		case ERROR_ID:
			return log.isErrorEnabled(traceMarker.get());
		default:
			return log.isTraceEnabled(traceMarker.get());
		}
	}

}
