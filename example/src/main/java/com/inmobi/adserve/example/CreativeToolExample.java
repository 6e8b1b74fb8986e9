package com.inmobi.adserve.example;

import com.inmobi.adserve.creativetool.api.AdCreative;
import com.inmobi.adserve.creativetool.api.AdMakerFactory;
import com.inmobi.adserve.creativetool.api.AdRequest;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.creative.AdTagCreative;
import com.inmobi.phoenix.entity.advertisement.creative.BannerCreative;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeProperty;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.advertisement.creative.RichMediaSproutCreative;
import com.inmobi.phoenix.entity.advertisement.creative.TextCreative;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders one creative with the creative tool and prints the HTTP response.
 *
 * <pre>
 * args: format os slotSize WIDTHxHEIGHT creativeType contentType value landingUrl [clickTracker ...]
 *   format       HTML | XHTML | IMAI | JSAC
 *   os           ANDROID | IOS
 *   creativeType TEXT | BANNER | BANNER_URL | RICH_BANNER | EXPANDABLE | INTERSTITIAL | TWO_PIECE
 *   contentType  TEXT | BANNER | SPROUT | HTML
 *   value        the text, the image or script url, or the third-party tag
 *   clickTracker urls fired on click; a creative with click trackers is not bolt-accepted
 * </pre>
 */
public final class CreativeToolExample {
  static final String CLICK_URL = "http://c.adserve.example/c.asm/preview/1";
  static final String BEACON_URL = "http://c.adserve.example/c.asm/preview/0";

  private CreativeToolExample() {
  }

  public static void main(final String[] args) throws Exception {
    if (args.length < 8) {
      System.err.println("usage: format os slotSize WIDTHxHEIGHT creativeType contentType value landingUrl"
          + " [clickTracker ...]");
      System.exit(2);
    }
    // A slot without an x, such as 320, fails with ArrayIndexOutOfBoundsException. 320x50 gives
    // width 320 and height 50.
    final String[] slot = args[3].split("x");
    final int width = Integer.parseInt(slot[0]);
    final int height = Integer.parseInt(slot[1]);
    // AdRequest takes height before width. That is the reverse of the WIDTHxHEIGHT argument and of
    // the creative entity built below.
    final AdRequest adRequest = new AdRequest(AdRequest.RequestFormat.valueOf(args[0]), AdRequest.Os.valueOf(args[1]),
        Integer.parseInt(args[2]), height, width);
    final List<CreativeProperty> clickTrackers = new ArrayList<>();
    // Arguments after the eighth are click trackers. If there are none, the list is empty.
    for (int i = 8; i < args.length; i++) {
      clickTrackers.add(new CreativeProperty(args[i]));
    }
    // The landing url goes into both the entity and AdCreative. The last flag is the one
    // HostExample fills from its boltAccepted option, and here it is always false.
    final AdCreative adCreative = new AdCreative(creative(CreativeType.valueOf(args[4]),
        CreativeContentType.valueOf(args[5]), args[6], args[7], clickTrackers, width, height), args[7], BEACON_URL,
        CLICK_URL, false, false, false, AdGroup.MarketPlace.CPC, false);
    // makeAd's bytes are written unchanged, with no charset conversion. The println only ends the
    // line.
    System.out.write(new AdMakerFactory().getAdMaker().makeAd(adRequest, adCreative));
    System.out.println();
  }

  /**
   * Only the content type picks the creative object; the creative type is just passed on. Any
   * content type other than these four throws.
   */
  static CreativeEntity creative(final CreativeType type, final CreativeContentType contentType, final String value,
                                 final String landingUrl, final List<CreativeProperty> clickTrackers, final int width,
                                 final int height) {
    final Object creative;
    switch (contentType) {
      case TEXT:
        creative = new TextCreative(value);
        break;
      case BANNER:
        creative = new BannerCreative(value, null);
        break;
      case SPROUT:
        creative = new RichMediaSproutCreative(value, null);
        break;
      case HTML:
        creative = new AdTagCreative(value, false, false);
        break;
      default:
        throw new IllegalArgumentException("Unsupported content type " + contentType);
    }
    return new CreativeEntity(1L, type, contentType, creative, landingUrl, clickTrackers,
        Collections.<CreativeProperty>emptyList(), width, height, null, "inmobi", null);
  }
}
