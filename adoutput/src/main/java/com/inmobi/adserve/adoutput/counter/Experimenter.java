/*
 * Accepts about the given fraction of attempts in each thread; the counters are thread-local, so
 * every thread keeps its own quota.
 */
package com.inmobi.adserve.adoutput.counter;

import com.google.common.base.Preconditions;

public class Experimenter {
	private final float fraction;
	private final SafeCounter acceptedCounter = new SafeCounter();
	private final SafeCounter rejectedCounter = new SafeCounter();

	public Experimenter(final float fraction) {
		Preconditions.checkArgument(fraction >= 0, "Fraction %s be greater than positive 0.", fraction);
		Preconditions.checkArgument(fraction <= 1, "Fraction %s be less than 1.0", fraction);
		this.fraction = fraction;
	}

	public boolean attempt() {
		final int accepted = acceptedCounter.get();
		final int rejected = rejectedCounter.get();
		final int attempts = accepted + rejected;
		// Quota for the attempt now being made: with fraction 0.25 the first six calls get quotas
		// 0,1,1,1,1,2, so only the second and sixth calls are accepted.
		final int acceptedQuota = Math.round((attempts + 1) * fraction);
		if (accepted < acceptedQuota) {
			// first queue
			acceptedCounter.increment();
			return true;
		} else {
			// second queue
			rejectedCounter.increment();
			return false;
		}
	}
}
