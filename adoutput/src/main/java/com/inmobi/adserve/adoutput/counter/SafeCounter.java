/*
 * Counts increments per thread: each thread gets its own Counter on first use, so get() returns
 * only that thread's total and no locking is needed.
 */
package com.inmobi.adserve.adoutput.counter;

/**
 * Safe counter, counts (thread) local scope.
 * 
 * 
 */
class SafeCounter {

	private static final class Counter {
		private int count;

		public Counter() {
			count = 0;
		}

		private void increment() {
			count += 1;
		}

		private int get() {
			return count;
		}
	}

	private final ThreadLocal<Counter> counterThreadLocal = new ThreadLocal<Counter>() {
		protected Counter initialValue() {
			return new Counter();
		};
	};

	public void increment() {
		counterThreadLocal.get().increment();
	}

	public int get() {
		return counterThreadLocal.get().get();
	}
}
