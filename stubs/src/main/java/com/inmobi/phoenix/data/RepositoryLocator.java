package com.inmobi.phoenix.data;

/**
 * Stand-in for the Phoenix framework's RepositoryLocator (in-house, served by no registry): hands the host's
 * repositories to the workers by name.
 */
public interface RepositoryLocator {
  Repository getRepositoryInstance(String name);
}
