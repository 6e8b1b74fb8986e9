/*
 * Builds a fresh AdMakerInternal for each makeAd call, so the mocks and task created during one
 * render are never shared with another.
 */
package com.inmobi.adserve.creativetool.api;

import java.beans.ConstructorProperties;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties("adMakerFactory")))
public class AdMakerImpl implements AdMaker {
  private final AdMakerFactory adMakerFactory;

  @Override
  public byte[] makeAd(AdRequest adRequest, AdCreative adCreative) {
    return new AdMakerInternal(adMakerFactory, adRequest, adCreative).makeAd();
  }
}
