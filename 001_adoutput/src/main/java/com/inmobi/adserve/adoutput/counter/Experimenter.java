package com.inmobi.adserve.adoutput.counter;

import com.google.common.base.Preconditions;

public class Experimenter {
	private final float fraction;
	private final SafeCounter safeCounter1 = new SafeCounter();
	private final SafeCounter safeCounter2 = new SafeCounter();

	public Experimenter(final float fraction) {
		Preconditions.checkArgument(fraction >= 0, "Fraction %s be greater than positive 0.", fraction);
		Preconditions.checkArgument(fraction <= 1, "Fraction %s be less than 1.0", fraction);
		this.fraction = fraction;
	}

	public boolean attempt() {
		final int s1 = safeCounter1.get();
		final int s2 = safeCounter2.get();
		final int n = s1 + s2;
		final int p1 = Math.round((n + 1) * fraction);
		if (s1 < p1) {
			// first queue
			safeCounter1.increment();
			return true;
		} else {
			// second queue
			safeCounter2.increment();
			return false;
		}
	}
}
