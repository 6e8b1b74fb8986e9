/*
 * Holds the immutable settings that formatters read. Instances are built through a Lombok builder
 * whose setters carry the "set" prefix, and they are shared process-wide through a replaceable
 * Provider. setConfig stores a configuration and getInstance reads it back, and both go through
 * the static provider field. That field starts as a SingletonConfigurationProvider and can be
 * swapped with overrideProvider. equals and hashCode compare and hash every field.
 */
package com.inmobi.adserve.adoutput.config;

import java.util.Objects;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/*
 * Contains all the configuration parameters that formatters need to function properly
 */
@Value
@Builder(setterPrefix = "set")
public class UnifiedFormatterConfiguration {

  /**
   * Pluggable holder for the shared configuration; setConfig writes through setInstance and
   * getInstance reads through get.
   */
  public interface Provider {
    void setInstance(UnifiedFormatterConfiguration config);

    UnifiedFormatterConfiguration get();
  }

  /**
   * Static, so every caller in the JVM shares it; replacing it changes where all later setConfig
   * and getInstance calls go.
   */
  private static Provider provider = new SingletonConfigurationProvider();

  /**
   * Only swaps the holder; a configuration stored in the previous provider is not copied over, so
   * call setConfig again afterwards if the new provider starts empty.
   */
  public static void overrideProvider(final Provider provider) {
    UnifiedFormatterConfiguration.provider = provider;
  }

  public static void setConfig(final UnifiedFormatterConfiguration config) {
    provider.setInstance(config);
  }

  public static UnifiedFormatterConfiguration getInstance() {
    // Guards only against a null provider, for example after overrideProvider(null); it does not
    // detect that setConfig was never called, which is left to the provider's get().
    Preconditions.checkNotNull(provider, "Not initialized before calling getInstance()");
    return provider.get();
  }

  private final ImmutableSet<String> permissibleTargets;

  private final String defaultTarget;

  private final ImmutableSet<String> pureEnvelopeFormatSet;

  private final ImmutableSet<String> imaiEnvelopeFormatSet;

  private final ImmutableSet<String> xmlEnvelopeFormatSet;

  private final ImmutableSet<String> rtbsJsonEnvelopeFormatSet;

  private final ImmutableMap<String, String> baseImaiMraidMap;

  private final ImmutableSet<String> noContentFormatSet;

  private final ImmutableSet<String> boltSupportedLanguages;

  private final String boltHttpsRedirectionPrefix;

  private final ImmutableSet<String> boltSupportedSchemes;

  private final ImmutableSet<String> boltSupportedAuthorities;

  @NonNull private final ImmutableSet<String> nativeEnvelopeFormatSet;

  @NonNull private final ImmutableSet<String> jsonEnvelopeFormatSet;

  private final String iMraidVal;

  private final String adapterVal;

  private final String bluekaiUrl;

  @NonNull private final String boltJs;

  @NonNull private final String tapJs;

  @NonNull private final String oldTapJs;

  @NonNull private final String metricJs;

  @NonNull private final String boltHttpsClickAuthority;

  @NonNull private final String bannerUrlPrefix;

  /**
   * Hand-written equals covers all 23 fields, and Objects.equals treats two null values as equal;
   * when a field is added, add it here and in hashCode together.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    // instanceof is false for null, so equals(null) returns false without a separate check.
    if (!(o instanceof UnifiedFormatterConfiguration)) {
      return false;
    }
    final UnifiedFormatterConfiguration other = (UnifiedFormatterConfiguration) o;
    return Objects.equals(permissibleTargets, other.permissibleTargets)
        && Objects.equals(defaultTarget, other.defaultTarget)
        && Objects.equals(pureEnvelopeFormatSet, other.pureEnvelopeFormatSet)
        && Objects.equals(imaiEnvelopeFormatSet, other.imaiEnvelopeFormatSet)
        && Objects.equals(xmlEnvelopeFormatSet, other.xmlEnvelopeFormatSet)
        && Objects.equals(rtbsJsonEnvelopeFormatSet, other.rtbsJsonEnvelopeFormatSet)
        && Objects.equals(baseImaiMraidMap, other.baseImaiMraidMap)
        && Objects.equals(noContentFormatSet, other.noContentFormatSet)
        && Objects.equals(boltSupportedLanguages, other.boltSupportedLanguages)
        && Objects.equals(boltHttpsRedirectionPrefix, other.boltHttpsRedirectionPrefix)
        && Objects.equals(boltSupportedSchemes, other.boltSupportedSchemes)
        && Objects.equals(boltSupportedAuthorities, other.boltSupportedAuthorities)
        && Objects.equals(nativeEnvelopeFormatSet, other.nativeEnvelopeFormatSet)
        && Objects.equals(jsonEnvelopeFormatSet, other.jsonEnvelopeFormatSet)
        && Objects.equals(iMraidVal, other.iMraidVal)
        && Objects.equals(adapterVal, other.adapterVal)
        && Objects.equals(bluekaiUrl, other.bluekaiUrl)
        && Objects.equals(boltJs, other.boltJs)
        && Objects.equals(tapJs, other.tapJs)
        && Objects.equals(oldTapJs, other.oldTapJs)
        && Objects.equals(metricJs, other.metricJs)
        && Objects.equals(boltHttpsClickAuthority, other.boltHttpsClickAuthority)
        && Objects.equals(bannerUrlPrefix, other.bannerUrlPrefix);
  }

  @Override
  public int hashCode() {
    // Uses the same 23 fields as equals, so equal configurations always hash alike; Objects.hash
    // also accepts the nullable fields.
    return Objects.hash(permissibleTargets, defaultTarget, pureEnvelopeFormatSet, imaiEnvelopeFormatSet,
        xmlEnvelopeFormatSet, rtbsJsonEnvelopeFormatSet, baseImaiMraidMap, noContentFormatSet,
        boltSupportedLanguages, boltHttpsRedirectionPrefix, boltSupportedSchemes, boltSupportedAuthorities,
        nativeEnvelopeFormatSet, jsonEnvelopeFormatSet, iMraidVal, adapterVal, bluekaiUrl, boltJs, tapJs,
        oldTapJs, metricJs, boltHttpsClickAuthority, bannerUrlPrefix);
  }
}
