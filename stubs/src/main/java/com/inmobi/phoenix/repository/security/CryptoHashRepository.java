package com.inmobi.phoenix.repository.security;

import com.inmobi.phoenix.data.Repository;
import com.inmobi.phoenix.exception.RepositoryException;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's CryptoHashRepository (in-house, served by no registry): the url signing
 * secrets by key version, which the host gives from its settings.
 */
@RequiredArgsConstructor
public class CryptoHashRepository implements Repository {
  @Getter
  private final String instanceName;
  private final Map<Long, String> secretsByVersion;

  public CryptoHashGenerator query(final Long keyVersion) throws RepositoryException {
    final String secret = secretsByVersion.get(keyVersion);
    if (secret == null) {
      throw new RepositoryException("No secret for key version " + keyVersion + " in " + instanceName);
    }
    return new CryptoHashGenerator(secret);
  }
}
