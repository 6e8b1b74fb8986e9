package com.inmobi.phoenix.batteries.data;

import com.inmobi.phoenix.batteries.data.stats.RepositoryStats;
import com.inmobi.phoenix.exception.RepositoryException;

import java.io.FileInputStream;
import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

/**
 * Stand-in for Phoenix batteries' StatsMaintainingFileRepositoryDelegate (in-house, served by no registry): opens the
 * file that a configuration key names, hands it to the repository's builder and records when it loaded.
 */
@RequiredArgsConstructor
public class StatsMaintainingFileRepositoryDelegate {

  public interface Builder {
    void build(FileInputStream inputStream) throws IOException, RepositoryException;
  }

  private final String fileLocationKey;
  private final Logger logger;
  private final Configuration config;
  private final String name;
  private final Builder builder;
  private final RepositoryStats stats = new RepositoryStats();

  public void start() throws RepositoryException {
    final String fileLocation = config.getString(fileLocationKey);
    if (fileLocation == null) {
      throw new RepositoryException("No " + fileLocationKey + " configured for repository " + name);
    }
    try {
      builder.build(new FileInputStream(fileLocation));
    } catch (IOException e) {
      throw new RepositoryException("Unable to load " + fileLocation + " into repository " + name, e);
    }
    stats.setLastUpdateTime(System.currentTimeMillis());
    logger.info("Repository " + name + " loaded from " + fileLocation);
  }

  public RepositoryStats getStats() {
    return stats;
  }
}
