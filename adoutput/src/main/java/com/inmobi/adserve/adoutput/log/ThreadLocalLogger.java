package com.inmobi.adserve.adoutput.log;

import com.inmobi.phoenix.logging.DebugLogger;

/**
 * Thread local singleton to setup a debug logger and use it for logging per
 * task without cluttering code.
 */
public final class ThreadLocalLogger {
	/**
	 * Each thread sees only the logger it set itself.
	 */
	private static final ThreadLocal<DebugLogger> THREAD_LOCAL = new ThreadLocal<DebugLogger>();

	/**
	 * Sets the logger for this thread.
	 * 
	 * @param debugLogger
	 *            logger to use for this thread
	 */
	public static void set(final DebugLogger debugLogger) {
		THREAD_LOCAL.set(debugLogger);
	}

	/**
	 * Removes the logger from this thread. Should be called at the end of this
	 * thread's work, irrespective of service success or failure.
	 */
	public static void remove() {
		THREAD_LOCAL.remove();
	}

	private ThreadLocalLogger() {
	}

	public static void debug(final Object... args) {
		debugException(null, args);
	}

	public static void error(final Object... args) {
		errorException(null, args);
	}

	/**
	 * Joins the args with no separator, and null becomes "null": ("id=", 5, null) gives
	 * "id=5null".
	 */
	private static String merge(final Object... args) {
		final StringBuilder message = new StringBuilder();
		for (Object arg : args) {
			message.append(arg);
		}
		return message.toString();
	}

	/**
	 * @return Returns a logger for a thread.
	 */
	public static DebugLogger current() {
		// Every logging method goes through here, so all of them throw on a thread where set was
		// never called or remove has run.
		final DebugLogger taskLogger = THREAD_LOCAL.get();
		if (taskLogger != null) {
			return taskLogger;
		}
		throw new IllegalStateException("No task logger set.");
	}

	/**
	 * @param e
	 *            debug exception .
	 * @param args
	 *            Varargs of objects to log
	 */
	public static void debugException(final Exception e, final Object... args) {
		final DebugLogger taskLogger = current();
		// Args are only joined when debug is enabled; error below always logs.
		if (taskLogger.isDebugEnabled()) {
			if (e != null) {
				taskLogger.debug(merge(args), e);
			} else {
				taskLogger.debug(merge(args));
			}
		}
	}

	/**
	 * @param e
	 *            error exception
	 * @param args
	 *            Varargs of objects to log
	 */
	public static void errorException(final Exception e, final Object... args) {
		final DebugLogger taskLogger = current();
		if (e != null) {
			taskLogger.error(merge(args), e);
		} else {
			taskLogger.error(merge(args));
		}
	}

}
