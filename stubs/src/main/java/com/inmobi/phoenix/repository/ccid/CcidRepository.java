package com.inmobi.phoenix.repository.ccid;

import com.inmobi.phoenix.data.Repository;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the Phoenix framework's CcidRepository (in-house, served by no registry): the carrier ip ranges;
 * here only the version of the ip file they were loaded from, which the host gives from its settings.
 */
@Getter
@RequiredArgsConstructor
public class CcidRepository implements Repository {
  private final String instanceName;
  private final long ipFileVersion;
}
