package com.inmobi.phoenix.batteries.util;

import java.util.Set;

/**
 * Stand-in for Phoenix batteries' SetOperations (in-house, served by no registry).
 */
public final class SetOperations {
  private SetOperations() {
  }

  public static boolean isAnyElementCommon(final Set<?> first, final Set<?> second) {
    for (Object element : first) {
      if (second.contains(element)) {
        return true;
      }
    }
    return false;
  }
}
