/*
 * Reads string and boolean worker settings; a missing required string raises
 * InitializationException.
 */
package com.inmobi.phoenix.util;

import com.inmobi.phoenix.exception.InitializationException;

import org.apache.commons.configuration.Configuration;

/**
 * Stand-in for the Phoenix framework's PropertiesUtil (in-house, served by no registry): reads worker settings.
 */
public final class PropertiesUtil {
  private PropertiesUtil() {
  }

  public static String getStringRequired(final Configuration config, final String key) throws InitializationException {
    final String value = config.getString(key);
    if (value == null) {
      throw new InitializationException("Required property '" + key + "' is missing");
    }
    return value;
  }

  public static boolean getBoolean(final Configuration config, final String key) {
    return config.getBoolean(key, false);
  }
}
