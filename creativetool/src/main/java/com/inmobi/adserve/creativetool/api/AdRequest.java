/*
 * Describes the slot to render: the requested markup format, the device OS, the slot dimensions,
 * and a country id that defaults to 94. countryId is the only field the constructor does not set
 * and the only one that can change. AdMakerInternal reads the format, OS and country id. equals,
 * hashCode and toString all cover the six fields.
 */
package com.inmobi.adserve.creativetool.api;

import java.beans.ConstructorProperties;

public class AdRequest {
  public static enum RequestFormat {XHTML, HTML, IMAI, JSAC};
  public static enum Os {ANDROID, IOS};
  private final RequestFormat format;
  private final Os os;
  private final int slotSize;
  private final int slotHeight;
  private final int slotWidth;
  /**
   * Not a constructor argument, so two requests built with the same arguments stay equal until one
   * gets a different value through setCountryId.
   */
  private int countryId = 94;

  @ConstructorProperties({"format", "os", "slotSize", "slotHeight", "slotWidth"})
  public AdRequest(final RequestFormat format,
                   final Os os,
                   final int slotSize,
                   final int slotHeight,
                   final int slotWidth) {
    this.format = format;
    this.os = os;
    this.slotSize = slotSize;
    this.slotHeight = slotHeight;
    this.slotWidth = slotWidth;
  }

  public RequestFormat getFormat() {
    return format;
  }

  public Os getOs() {
    return os;
  }

  public int getSlotSize() {
    return slotSize;
  }

  public int getSlotHeight() {
    return slotHeight;
  }

  public int getSlotWidth() {
    return slotWidth;
  }

  public int getCountryId() {
    return countryId;
  }

  /**
   * Compares the same six fields in hashCode order, null-safely for format and os, and returns
   * false at the first mismatch. It also asks the other object's canEqual.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof AdRequest)) {
      return false;
    }
    AdRequest other = (AdRequest) o;
    if (!other.canEqual(this)) {
      return false;
    }
    Object thisFormat = getFormat();
    Object otherFormat = other.getFormat();
    if (thisFormat == null ? otherFormat != null : !thisFormat.equals(otherFormat)) {
      return false;
    }
    Object thisOs = getOs();
    Object otherOs = other.getOs();
    if (thisOs == null ? otherOs != null : !thisOs.equals(otherOs)) {
      return false;
    }
    if (getSlotSize() != other.getSlotSize()) {
      return false;
    }
    if (getSlotHeight() != other.getSlotHeight()) {
      return false;
    }
    if (getSlotWidth() != other.getSlotWidth()) {
      return false;
    }
    if (getCountryId() != other.getCountryId()) {
      return false;
    }
    return true;
  }

  public boolean canEqual(Object other) {
    return other instanceof AdRequest;
  }

  /**
   * Enum values hash through the identity-based Enum.hashCode, so the result can differ between
   * JVM runs for equal requests. The int fields are added as they are, and with countryId 94 the
   * last step is result*31+94.
   */
  @Override
  public int hashCode() {
    int result = 1;
    Object formatValue = getFormat();
    result = result * 31 + (formatValue == null ? 0 : formatValue.hashCode());
    Object osValue = getOs();
    result = result * 31 + (osValue == null ? 0 : osValue.hashCode());
    result = result * 31 + getSlotSize();
    result = result * 31 + getSlotHeight();
    result = result * 31 + getSlotWidth();
    result = result * 31 + getCountryId();
    return result;
  }

  @Override
  public String toString() {
    return "AdRequest(format=" + getFormat() + ", os=" + getOs() + ", slotSize=" + getSlotSize() + ", slotHeight="
        + getSlotHeight() + ", slotWidth=" + getSlotWidth() + ", countryId=" + getCountryId() + ")";
  }

  /**
   * Changing this after a request is used as a hash key changes its hashCode and its equality.
   */
  public void setCountryId(int countryId) {
    this.countryId = countryId;
  }
}
