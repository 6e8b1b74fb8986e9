package com.inmobi.adserve.types;

/**
 * Stand-in for the in-house ad Category type (served by no registry).
 */
public enum Category {
  PERFORMANCE
}
