/*
 * Picks a random scheme id per ad, records it on the ad and pairs it with one fixed Velocity
 * template.
 */
package com.inmobi.adserve.adoutput.templates;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.entity.PreparedTemplate;
import java.util.concurrent.ThreadLocalRandom;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

@RequiredArgsConstructor
@ToString
@EqualsAndHashCode
public class RichTextTemplateFactory {

    /**
     * Lombok makes the generated constructor reject a null template.
     */
    @NonNull
    private final Template template;

    private final int numRtaSchemes;

    public PreparedTemplate prepare(final AccessorizedAd accessorizedAd) {
        // Uniform over 0 to numRtaSchemes minus one (3 gives 0, 1 or 2); a count of zero or less
        // makes nextInt throw.
        final int rtaId = ThreadLocalRandom.current().nextInt(numRtaSchemes);
        final VelocityContext implicit = new VelocityContext();
        // The ad and the template context get the same id.
        accessorizedAd.setRtaId(rtaId);
        implicit.put("rtaId", rtaId);
        return new PreparedTemplate(template, implicit);
    }

}
