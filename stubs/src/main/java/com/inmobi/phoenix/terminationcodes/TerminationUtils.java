package com.inmobi.phoenix.terminationcodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Phoenix framework's TerminationUtils (in-house, served by no registry).
 */
public final class TerminationUtils {
  private TerminationUtils() {
  }

  public static List<TerminationCode> createNewIfNull(final List<TerminationCode> terminationCodes) {
    return terminationCodes == null ? new ArrayList<TerminationCode>() : terminationCodes;
  }
}
