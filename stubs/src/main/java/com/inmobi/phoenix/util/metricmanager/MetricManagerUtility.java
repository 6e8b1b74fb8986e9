package com.inmobi.phoenix.util.metricmanager;

import com.inmobi.phoenix.entity.metricmanager.MetricEvent;
import com.inmobi.phoenix.logging.DebugLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Phoenix framework's MetricManagerUtility (in-house, served by no registry): the task's list of
 * metric events, and the reasons they are raised for.
 */
public final class MetricManagerUtility {
  public enum MetricReason {
    ClickUrlV3Maker_INCRRE
  }

  private MetricManagerUtility() {
  }

  @SuppressWarnings("unchecked")
  public static List<MetricEvent> createNewOrReturnEventListIfNotPresent(final Object eventList,
                                                                         final DebugLogger logger) {
    if (eventList instanceof List) {
      return (List<MetricEvent>) eventList;
    }
    logger.debug("No metric event list in the task, creating one.");
    return new ArrayList<>();
  }
}
