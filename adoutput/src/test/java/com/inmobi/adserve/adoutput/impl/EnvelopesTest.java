/*
 * Builds responses with the three Envelope types from hand-made EnvelopeMultiContexts and checks
 * the status, body, content type and headers of each. The RTB JSON envelope writes the ad into the
 * first bid. The binary envelope prefixes the placement. The Velocity envelope renders a template.
 * Each one answers a no-ad or no-content context and throws EnvelopeException when a required part
 * is missing.
 */
package com.inmobi.adserve.adoutput.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.inmobi.adserve.adoutput.Fixtures;
import com.inmobi.adserve.adoutput.api.Envelope;
import com.inmobi.adserve.adoutput.api.EnvelopeException;
import com.inmobi.adserve.adoutput.entity.EnvelopeContext;
import com.inmobi.adserve.adoutput.entity.EnvelopeMultiContext;
import com.inmobi.adserve.adoutput.entity.EnvelopeParams;
import com.inmobi.adserve.adoutput.response.AdResponse;
import com.inmobi.adserve.adoutput.response.rtbs.RTBBid;
import com.inmobi.adserve.adoutput.response.rtbs.RTBBidResponse;
import com.inmobi.adserve.adoutput.response.rtbs.RTBSeatObject;

import java.util.Collections;
import java.util.List;

import org.apache.velocity.app.Velocity;
import org.junit.Test;

public class EnvelopesTest {
  {
    // Building a task loads Fixtures, which initialises the shared formatter and installs a logger
    // before any envelope runs.
    Fixtures.task("html");
  }

  /**
   * A null envelopeContext gives an empty params list, meaning no ad. Otherwise there is one
   * params entry carrying "<b>ad</b>". noContent is passed through as the first constructor
   * argument.
   */
  private static EnvelopeMultiContext context(final boolean noContent, final EnvelopeContext envelopeContext) {
    final List<EnvelopeParams> params = envelopeContext == null ? Collections.<EnvelopeParams>emptyList()
        : Collections.<EnvelopeParams>singletonList(new EnvelopeParamsImpl("<b>ad</b>", envelopeContext));
    return new EnvelopeMultiContext(noContent, null, "request-1", params);
  }

  private static String body(final AdResponse response) {
    return new String(response.getOutputBytes(), Charsets.UTF_8);
  }

  /**
   * Passes only if build throws EnvelopeException. Any other outcome fails the test.
   */
  private static void assertFails(final Envelope envelope, final EnvelopeContext envelopeContext) {
    try {
      envelope.build(context(false, envelopeContext));
      fail("expected an EnvelopeException");
    } catch (EnvelopeException expected) {
      // the envelope can't be built from this context
    }
  }

  private static RTBBidResponse bidResponse(final RTBSeatObject... seats) {
    final RTBBidResponse bidResponse = new RTBBidResponse();
    bidResponse.setId("rtbs-1");
    bidResponse.setSeatbid(seats);
    return bidResponse;
  }

  private static RTBSeatObject seat(final RTBBid... bids) {
    final RTBSeatObject seat = new RTBSeatObject();
    seat.setBid(bids);
    return seat;
  }

  @Test
  public void rtbsPutsTheAdIntoTheFirstBidOrAnswers204() throws Exception {
    final AdResponse response = new RtbsJsonEnvelope().build(context(false,
        EnvelopeContext.builder().setRtbBidResponse(bidResponse(seat(new RTBBid(), new RTBBid()))).build()));
    final RTBBidResponse sent = new Gson().fromJson(body(response), RTBBidResponse.class);
    assertEquals(200, response.getStatusCode());
    assertEquals("rtbs-1", sent.getId());
    assertEquals("<b>ad</b>", sent.getSeatbid()[0].getBid()[0].getAdm());
    // The second bid is left without an adm.
    assertEquals(null, sent.getSeatbid()[0].getBid()[1].getAdm());

    final AdResponse noFill = new RtbsJsonEnvelope().build(context(false, null));
    // When there are no params, the RTB envelope answers 204 with an empty body, even though
    // noContent is false.
    assertEquals(204, noFill.getStatusCode());
    assertEquals("", body(noFill));
  }

  @Test
  public void rtbsNeedsABidResponseWithASeatAndABid() {
    assertFails(new RtbsJsonEnvelope(), EnvelopeContext.builder().build());
    assertFails(new RtbsJsonEnvelope(), EnvelopeContext.builder().setRtbBidResponse(bidResponse()).build());
    // Three failures: no bid response at all, a response with no seats, and a seat with no bids.
    assertFails(new RtbsJsonEnvelope(), EnvelopeContext.builder().setRtbBidResponse(bidResponse(seat())).build());
  }

  @Test
  public void binarySeparatesPlacementFromTheAdAndNeedsAPlacement() throws Exception {
    final AdResponse response = new BinaryEnvelope().build(context(false,
        EnvelopeContext.builder().setPlacement("page").build()));
    assertEquals("page\u0014\u0018<b>ad</b>", body(response));
    assertEquals("application/octet-stream", response.getContentType());
    // When there is no ad, the binary envelope writes the no-ad comment followed by a newline.
    assertEquals("<!-- mKhoj: No advt for this position -->\n", body(new BinaryEnvelope().build(context(false, null))));
    // A context without a placement cannot be framed and throws.
    assertFails(new BinaryEnvelope(), EnvelopeContext.builder().build());
  }

  @Test
  public void velocityEnvelopeRendersItsTemplateOrAnswers204ForNoContentFormats() throws Exception {
    final VelocityEnvelope pure = new VelocityEnvelope(Velocity.getTemplate("templates/envelope/pure.vm"),
        "text/html", "pure");
    final AdResponse response = pure.build(context(false, EnvelopeContext.builder().setImpressionId("imp-1").build()));
    assertEquals("<b>ad</b>", body(response));
    // The impression id comes back as the im-id response header.
    assertEquals(ImmutableMap.of("im-id", "imp-1"), response.getHeaderMap());
    // When there is no ad and noContent is false, the body is the no-ad comment with no trailing
    // newline, unlike the binary envelope.
    assertEquals("<!-- mKhoj: No advt for this position -->", body(pure.build(context(false, null))));
    final AdResponse noContent = pure.build(context(true, null));
    // When noContent is true, the Velocity envelope answers 204 with an empty body instead.
    assertEquals(204, noContent.getStatusCode());
    assertEquals("", body(noContent));

    // A template that fails during rendering is reported as EnvelopeException.
    assertFails(new VelocityEnvelope(Velocity.getTemplate("templates/failing_envelope.vm"), "text/html", "failing"),
        EnvelopeContext.builder().build());
  }
}
