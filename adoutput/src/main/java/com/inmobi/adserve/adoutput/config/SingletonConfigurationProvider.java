/*
 * Holds one UnifiedFormatterConfiguration that is stored once and then read through get(), which
 * returns null until setInstance has run.
 */
package com.inmobi.adserve.adoutput.config;

import com.google.common.base.Preconditions;

/**
 * Singleton provider; the instance can be set only once.
 * 
 * 
 */
public class SingletonConfigurationProvider implements UnifiedFormatterConfiguration.Provider {
	private Object mutex = new Object();
	private UnifiedFormatterConfiguration instance;

	@Override
	public void setInstance(final UnifiedFormatterConfiguration config) {
		synchronized (mutex) {
			Preconditions.checkArgument(config != null, "Config can't be null");
			// A second call throws IllegalStateException, even with the same config, so the stored
			// value never changes once set.
			Preconditions.checkState(instance == null, "Can't override existing config.");
			instance = config;
		}
	}

	@Override
	public UnifiedFormatterConfiguration get() {
		return instance;
	}
}
