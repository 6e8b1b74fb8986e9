package com.inmobi.phoenix.data;

import com.inmobi.phoenix.batteries.data.stats.RepositoryStats;
import com.inmobi.phoenix.exception.InitializationException;
import com.inmobi.phoenix.exception.RepositoryException;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

/**
 * Stand-in for the Phoenix framework's RepositoryManager (in-house, served by no registry): the life cycle of a
 * repository the host loads from its configuration.
 */
public interface RepositoryManager {
  void init(Logger logger, Configuration config, String instanceName) throws InitializationException;

  void destroy();

  Repository getRepository();

  long getLastUpdateTime();

  boolean isQueryTypeSupported(Class<? extends RepositoryQuery> queryType) throws RepositoryException;

  void prepare(Class<? extends RepositoryQuery> queryType) throws InitializationException, RepositoryException;

  RepositoryStats getStats();
}
