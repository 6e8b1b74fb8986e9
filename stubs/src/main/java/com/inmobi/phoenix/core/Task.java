package com.inmobi.phoenix.core;

import com.inmobi.phoenix.logging.DebugLogger;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the Phoenix framework's Task (in-house, served by no registry): one ad request on its way through
 * the workers, holding the named values ("garbage") that the workers hand on to each other.
 */
public class Task {
  private final HttpServletRequest httpRequest;
  private final Map<String, Object> garbage = new HashMap<>();
  private final DebugLogger taskLogger;
  private boolean terminated;

  public Task(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final int timeoutMillis,
              final float samplingFraction, final boolean debugEnabled, final boolean traceEnabled) {
    this.httpRequest = httpRequest;
    this.taskLogger = new DebugLogger(debugEnabled);
  }

  public Object getGarbage(final String key) {
    return garbage.get(key);
  }

  public void putGarbage(final String key, final Object value) {
    garbage.put(key, value);
  }

  public DebugLogger getTaskLogger() {
    return taskLogger;
  }

  public HttpServletRequest getHttpRequest() {
    return httpRequest;
  }

  /** The host terminates a task when a worker gave a termination reason; later workers may then be skipped. */
  public void terminate() {
    terminated = true;
  }

  public boolean isTerminated() {
    return terminated;
  }
}
