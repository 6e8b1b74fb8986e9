package com.inmobi.phoenix.core;

import com.inmobi.phoenix.data.RepositoryLocator;
import com.inmobi.phoenix.exception.InitializationException;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

/**
 * Stand-in for the Phoenix framework's Worker (in-house, served by no registry): a plug-in that the host inits with
 * its configuration subset and a repository locator, then runs over each Task.
 */
public interface Worker {
  void init(Logger sysLogger, Configuration config, String instanceName, RepositoryLocator repositoryLocator)
      throws InitializationException;

  void work(Task task);

  boolean isTerminatedAcceptable();

  String getInstanceName();

  default Collection<String> getRequiredRepositoryList(final Logger sysLogger) {
    return Collections.emptyList();
  }
}
