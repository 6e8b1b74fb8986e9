package com.inmobi.phoenix.entity.handset;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Stand-in for the Phoenix framework's Handset entity (in-house, served by no registry): the requesting device.
 * Not final: the creative tool mocks it.
 */
@Getter
@AllArgsConstructor
public class Handset {
  private long id;
  private String manufacturerName;
  private String model;
  private int deviceTypeId;
  private int deviceOsId;
  private double osMajorVersion;
  private boolean rtaHandset;
  private boolean jsSupported;

  public String getIdBase36() {
    return Long.toString(id, 36);
  }

  public String getDisplayName() {
    return manufacturerName + " " + model;
  }
}
