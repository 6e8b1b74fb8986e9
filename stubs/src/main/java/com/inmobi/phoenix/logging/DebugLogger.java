package com.inmobi.phoenix.logging;

import org.apache.log4j.Logger;

/**
 * Stand-in for the Phoenix framework's DebugLogger (in-house, served by no registry): a task's logger over log4j;
 * debug lines go to the debug logger when the task asks for them, the rest to the system logger.
 */
public class DebugLogger {
  private static Logger sysLogger = Logger.getLogger(DebugLogger.class);
  private static Logger debugLogger = sysLogger;
  private final boolean debugEnabled;

  public DebugLogger(final boolean debugEnabled) {
    this.debugEnabled = debugEnabled;
  }

  public static void init(final Logger sysLogger, final Logger debugLogger) {
    DebugLogger.sysLogger = sysLogger;
    DebugLogger.debugLogger = debugLogger;
  }

  public boolean isDebugEnabled() {
    return debugEnabled && debugLogger.isDebugEnabled();
  }

  public void debug(final String message) {
    if (isDebugEnabled()) {
      debugLogger.debug(message);
    }
  }

  public void debug(final String message, final Throwable t) {
    if (isDebugEnabled()) {
      debugLogger.debug(message, t);
    }
  }

  public void info(final String message) {
    sysLogger.info(message);
  }

  public void error(final String message) {
    sysLogger.error(message);
  }

  public void error(final String message, final Throwable t) {
    sysLogger.error(message, t);
  }
}
