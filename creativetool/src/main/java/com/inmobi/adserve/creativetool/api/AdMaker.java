/*
 * Turns an ad request and a creative into rendered response bytes.
 */
package com.inmobi.adserve.creativetool.api;

public interface AdMaker {
  byte[] makeAd(AdRequest adRequest, AdCreative adCreative);
}
