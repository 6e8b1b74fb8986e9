package com.inmobi.adserve.repository;

import com.inmobi.adserve.entity.GeoCity;
import com.inmobi.phoenix.data.Repository;
import com.inmobi.phoenix.exception.RepositoryException;

/**
 * Stand-in for the in-house GeoCityRepository (served by no registry): the host's geo citys by id.
 */
public interface GeoCityRepository extends Repository {
  GeoCity getGeoCity(int id) throws RepositoryException;
}
