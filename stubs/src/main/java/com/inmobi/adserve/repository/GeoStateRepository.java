package com.inmobi.adserve.repository;

import com.inmobi.adserve.entity.GeoState;
import com.inmobi.phoenix.data.Repository;
import com.inmobi.phoenix.exception.RepositoryException;

/**
 * Stand-in for the in-house GeoStateRepository (served by no registry): the host's geo states by id.
 */
public interface GeoStateRepository extends Repository {
  GeoState getGeoState(int id) throws RepositoryException;
}
