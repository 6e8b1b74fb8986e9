package com.inmobi.phoenix.repository.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Phoenix framework's CryptoHashGenerator (in-house, served by no registry): signs a url with one
 * key version's secret (HMAC-SHA1, url-safe base64).
 */
public class CryptoHashGenerator {
  private final SecretKeySpec key;

  public CryptoHashGenerator(final String secret) {
    this.key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1");
  }

  public String sign(final String data) {
    try {
      final Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(key);
      return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("HmacSHA1 is not available", e);
    }
  }
}
