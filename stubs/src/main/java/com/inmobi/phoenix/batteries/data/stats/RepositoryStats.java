package com.inmobi.phoenix.batteries.data.stats;

import lombok.Data;

/**
 * Stand-in for Phoenix batteries' RepositoryStats (in-house, served by no registry): when a repository last loaded.
 */
@Data
public class RepositoryStats {
  private long lastUpdateTime;
}
