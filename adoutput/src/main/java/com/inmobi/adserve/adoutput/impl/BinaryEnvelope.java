/*
 * Encodes one ad as bytes: the first entry's placement, a two-byte delimiter, then its formatted
 * ad, all UTF-8, under an octet-stream content type. With no entries it returns a fixed no-fill
 * response instead.
 */
package com.inmobi.adserve.adoutput.impl;

import com.google.common.base.Charsets;
import com.inmobi.adserve.adoutput.api.Envelope;
import com.inmobi.adserve.adoutput.api.EnvelopeException;
import com.inmobi.adserve.adoutput.entity.EnvelopeContext;
import com.inmobi.adserve.adoutput.entity.EnvelopeMultiContext;
import com.inmobi.adserve.adoutput.entity.EnvelopeParams;
import com.inmobi.adserve.adoutput.response.AdResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class BinaryEnvelope implements Envelope {

    /**
     * Bytes which separate the placement from the ad: the control characters 0x14 (device control 4) and 0x18
     * (cancel).
     */
    private static final byte[] PLACEMENT_AD_DELIMITER = "\u0014\u0018".getBytes(Charsets.UTF_8);

    /**
     * HTML comment sent as the body of the no-fill response.
     */
    private static final byte[] NFR_TEMPLATE = "<!-- mKhoj: No advt for this position -->\n".getBytes(Charsets.UTF_8);

    /**
     * AdResponse which is returned if there are no envelope params
     */
    private static final AdResponse NFR_RESPONSE = AdResponse.newBuilder()
            .setContentType("application/octet-stream").setOutputBytes(NFR_TEMPLATE).build();

    @Override
    public AdResponse build(final EnvelopeMultiContext envelopeMultiContext) throws EnvelopeException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (!envelopeMultiContext.getEnvelopeParamsList().isEmpty()) {
            // Only the first entry is read; later ads in the list do not appear in the output.
            final EnvelopeContext envelopeContext = envelopeMultiContext.getEnvelopeParamsList().get(0).getEnvelopeContext();
            final String formattedAd = envelopeMultiContext.getEnvelopeParamsList().get(0).getFormattedAd();
            final String placement = envelopeContext.getPlacement();
            // Checked before any bytes are written, so a missing placement fails the whole
            // response.
            if (placement == null) {
                throw new EnvelopeException("Placement can't be null.");
            }
            // OutputStream declares IOException on write(byte[]), so the call must sit in a try
            // even on an in-memory stream.
            try {
                byteArrayOutputStream.write(placement.getBytes(Charsets.UTF_8));
                byteArrayOutputStream.write(PLACEMENT_AD_DELIMITER);
                byteArrayOutputStream.write(formattedAd.getBytes(Charsets.UTF_8));
            } catch (IOException e) {
                throw new EnvelopeException(e);
            }
            return AdResponse.newBuilder().setContentType("application/octet-stream")
                    .setOutputBytes(byteArrayOutputStream.toByteArray()).setCharset(Charsets.UTF_8).build();
        } else {
            // The shared constant is returned as is and, unlike the filled response, carries no
            // charset.
            return NFR_RESPONSE;
        }
    }

    /**
     * Every instance prints as the fixed name binary.
     */
    @Override
    public String toString() {
        return "binary";
    }
}
