/*
 * Checks which of eight envelopes EnvelopeSelectorImpl picks for an EnvelopeCriteria built from
 * format, ad-code request, language and type. Each envelope is a separate VelocityEnvelope, so
 * assertSame exposes any wrong pick. Every test instance builds its own selector through the
 * builder, and the imai envelope is the one that may be left out. The cases cover the JS ad-code
 * rule, formats matched in any case, the fallback for unknown or null formats, and a selector
 * built without imai.
 */
package com.inmobi.adserve.adoutput.selectors;

import static org.junit.Assert.assertSame;

import com.inmobi.adserve.adoutput.Fixtures;
import com.inmobi.adserve.adoutput.api.Envelope;
import com.inmobi.adserve.adoutput.entity.EnvelopeCriteria;
import com.inmobi.adserve.adoutput.impl.VelocityEnvelope;

import org.junit.Test;

/** Selection over the shipped format sets (html, xhtml pure; xml, axml; json; native; imai; rtbs). */
public class EnvelopeSelectorImplTest {
  private final Envelope jsac = envelope("jsac");
  private final Envelope pure = envelope("pure");
  private final Envelope xml = envelope("xml");
  private final Envelope binary = envelope("binary");
  private final Envelope rtbsJson = envelope("rtbs");
  private final Envelope json = envelope("json");
  private final Envelope nativeEnvelope = envelope("native");
  private final VelocityEnvelope imai = envelope("imai");
  /**
   * This initializer must stay below the envelope fields, because Java runs field initializers in
   * textual order. Placed above them, it would hand the builder nulls.
   */
  private final EnvelopeSelectorImpl selector = selector(imai);

  /**
   * The first argument is null, so these envelopes are only compared by reference here and never
   * rendered.
   */
  private static VelocityEnvelope envelope(final String name) {
    return new VelocityEnvelope(null, "text/plain", name);
  }

  private EnvelopeSelectorImpl selector(final VelocityEnvelope imaiEnvelope) {
    // Fixtures.task is called only for its side effects before the builder is used; its result is
    // discarded.
    Fixtures.task("html");
    final EnvelopeSelectorImpl.Builder builder = EnvelopeSelectorImpl.newBuilder();
    builder.setJsacEnvelope(jsac);
    builder.setPureEnvelope(pure);
    builder.setXmlEnvelope(xml);
    builder.setBinaryEnvelope(binary);
    builder.setRtbsJsonEnvelope(rtbsJson);
    builder.setJsonEnvelope(json);
    builder.setNativeEnvelope(nativeEnvelope);
    builder.setImaiEnvelope(imaiEnvelope);
    return builder.build();
  }

  private Envelope select(final String format, final String adCodeRequest, final String language, final String type) {
    // EnvelopeCriteria takes its arguments in the order format, ad-code request, language, type.
    return selector.selectEnvelope(new EnvelopeCriteria(format, adCodeRequest, language, type));
  }

  @Test
  public void jsAdCodeGetsJsacEnvelopeUnlessJsonIsRequested() {
    // With format xml, ad code "JS" selects jsac. Format "JSON" with a lowercase "js" still gets
    // json, so json outranks the JS rule and both tokens are matched in any case.
    assertSame(jsac, select("xml", "JS", "specs", "basic"));
    assertSame(json, select("JSON", "js", "specs", "basic"));
  }

  @Test
  public void formatPicksItsEnvelopeWhateverItsCase() {
    // "AXML" shares the xml envelope and "xhtml" shares pure.
    assertSame(xml, select("AXML", "NON-JS", "java", "advanced"));
    assertSame(pure, select("xhtml", "NON-JS", "java", "advanced"));
    // Null ad code, language and type are accepted when the format alone decides.
    assertSame(rtbsJson, select("rtbs", null, null, null));
    assertSame(nativeEnvelope, select("native", null, null, null));
    assertSame(imai, select("Imai", null, null, null));
  }

  @Test
  public void unknownFormatGetsBinaryForAdvancedNonSpecsAdCodeElsePure() {
    // Binary needs type advanced in any case and a language other than specs. "SPECS" in capitals
    // still counts as specs, and a null format with type basic falls to pure.
    assertSame(binary, select("sdk", "NON-JS", "java", "ADVANCED"));
    assertSame(pure, select("sdk", "NON-JS", "SPECS", "advanced"));
    assertSame(pure, select(null, null, "java", "basic"));
  }

  @Test
  public void withoutTheOptionalImaiEnvelopeImaiFormatsGetPure() {
    // A builder given a null imai envelope still builds, and the "imai" format then falls back to
    // pure.
    assertSame(pure, selector(null).selectEnvelope(new EnvelopeCriteria("imai", null, null, null)));
  }
}
