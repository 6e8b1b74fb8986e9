/*
 * Builds the RTB bid response for the first candidate ad. It writes that ad's formatted markup
 * into the first bid of the first seat of the context's bid response, serializes the whole
 * response with Gson, and returns it as an octet-stream body. If there are no candidate ads, it
 * returns a shared empty no-fill response with status 204. A missing bid response, seat or bid
 * raises EnvelopeException rather than a no-fill.
 */
package com.inmobi.adserve.adoutput.impl;

import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.inmobi.adserve.adoutput.api.Envelope;
import com.inmobi.adserve.adoutput.api.EnvelopeException;
import com.inmobi.adserve.adoutput.entity.EnvelopeContext;
import com.inmobi.adserve.adoutput.entity.EnvelopeMultiContext;
import com.inmobi.adserve.adoutput.entity.EnvelopeParams;
import com.inmobi.adserve.adoutput.response.AdResponse;
import com.inmobi.adserve.adoutput.response.rtbs.RTBBid;
import com.inmobi.adserve.adoutput.response.rtbs.RTBBidResponse;
import com.inmobi.adserve.adoutput.response.rtbs.RTBSeatObject;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class RtbsJsonEnvelope implements Envelope {

    // NFR status code for RTBS.
    private static int RTBS_NFR_STATUS_CODE = 204;
    // No fill response template.
    private static final byte[] NFR_TEMPLATE = "".getBytes(Charsets.UTF_8);
    /**
     * Built once when the class loads, and the same instance is returned for every empty params
     * list.
     */
    private static final AdResponse NFR_RESPONSE = AdResponse.newBuilder().setContentType("application/octet-stream")
            .setOutputBytes(NFR_TEMPLATE).setStatusCode(RTBS_NFR_STATUS_CODE).build();

    @Override
    public AdResponse build(final EnvelopeMultiContext envelopeMultiContext) throws EnvelopeException {
        if (!(envelopeMultiContext.getEnvelopeParamsList().isEmpty())) {
            // pick first ad always.
            final EnvelopeParams envelopeParam = envelopeMultiContext.getEnvelopeParamsList().get(0);
            final EnvelopeContext envelopeContext = envelopeParam.getEnvelopeContext();
            final String formattedAd = envelopeParam.getFormattedAd();
            final RTBBidResponse rtbBidResponse = envelopeContext.getRtbBidResponse();
            // Only entries past index 0 are ignored; a malformed first entry fails the whole
            // build.
            if (rtbBidResponse == null) {
                throw new EnvelopeException("rtbBidResponse cannot be null in rtbsEnvelope");
            }
            final RTBSeatObject[] seatBid = rtbBidResponse.getSeatbid();
            if (seatBid == null || seatBid.length < 1) {
                throw new EnvelopeException("seatBid cannot be null");
            }

            // pick first seat always
            final RTBSeatObject seatBidObject = seatBid[0];
            final RTBBid[] rtbBids = seatBidObject.getBid();
            if (rtbBids == null || rtbBids.length < 1) {
                throw new EnvelopeException("seatBid cannot have null or empty RTBBid");
            }

            // put the ad into the first bid only.
            final RTBBid rtbBidObject = rtbBids[0];
            // This mutates the bid inside the context's response object, so the caller's
            // RTBBidResponse also holds the formatted ad afterwards.
            rtbBidObject.setAdm(formattedAd);

            String json = "{}";

            final Gson gson = new Gson();
            // Every other seat and bid is serialized as received, with no adm set on them here.
            json = gson.toJson(rtbBidResponse);
            return AdResponse.newBuilder().setContentType("application/octet-stream").setOutputString(json).build();
        } else {
            return NFR_RESPONSE;
        }
    }

    @Override
    public String toString() {
        return "rtbsJson";
    }
}
