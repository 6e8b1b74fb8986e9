/*
 * Checks that Experimenter admits a given fraction of attempts, spaced evenly, and rejects
 * fractions above one.
 */
package com.inmobi.adserve.adoutput.counter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExperimenterTest {

  private static String attempts(final Experimenter experimenter, final int count) {
    final StringBuilder attempts = new StringBuilder();
    for (int i = 0; i < count; i++) {
      attempts.append(experimenter.attempt() ? 'T' : 'F');
    }
    return attempts.toString();
  }

  @Test
  public void admitsItsFractionOfAttemptsSpreadOut() {
    // At 0.25, the second and sixth of eight attempts pass: one in every four, starting at the
    // second.
    assertEquals("FTFFFTFF", attempts(new Experimenter(0.25f), 8));
    assertEquals("FFFFFFFF", attempts(new Experimenter(0f), 8));
    assertEquals("TTTTTTTT", attempts(new Experimenter(1f), 8));
  }

  @Test(expected = IllegalArgumentException.class)
  public void refusesFractionAboveOne() {
    // The constructor rejects the fraction 1.5.
    new Experimenter(1.5f);
  }
}
