package com.inmobi.phoenix.entity.metricmanager;

import lombok.Value;

/**
 * Stand-in for the Phoenix framework's MetricEvent (in-house, served by no registry): one metric, by reason ordinal.
 */
@Value
public class MetricEvent {
  int reason;
}
