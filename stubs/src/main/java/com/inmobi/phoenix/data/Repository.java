package com.inmobi.phoenix.data;

/**
 * Stand-in for the Phoenix framework's Repository (in-house, served by no registry): data a worker reads.
 */
public interface Repository {
  String getInstanceName();
}
