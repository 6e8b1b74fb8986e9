package com.inmobi.adserve.creativetool.api;

import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.inmobi.phoenix.entity.adgroup.AdGroup;
import com.inmobi.phoenix.entity.advertisement.CreativeEntity;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeContentType;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeProperty;
import com.inmobi.phoenix.entity.advertisement.creative.CreativeType;
import com.inmobi.phoenix.entity.advertisement.creative.TextCreative;

import java.util.Collections;

import org.junit.Test;

public class AdMakerTest {

  @Test
  public void rendersTextCreativeIntoHttpResponse() throws Exception {
    AdRequest adRequest = new AdRequest(AdRequest.RequestFormat.HTML, AdRequest.Os.ANDROID, 15, 50, 320);
    CreativeEntity creativeEntity = new CreativeEntity(1L, CreativeType.TEXT, CreativeContentType.TEXT,
        new TextCreative("Get the %man% %phn% deal"), "http://shop.example/deal",
        Collections.<CreativeProperty>emptyList(), Collections.<CreativeProperty>emptyList(), 320, 50, null,
        "inmobi", null);
    AdCreative adCreative = new AdCreative(creativeEntity, "http://shop.example/deal", "http://b.example/0",
        "http://c.example/1", false, false, false, AdGroup.MarketPlace.CPC, false);

    String response = new String(new AdMakerFactory().getAdMaker().makeAd(adRequest, adCreative), Charsets.UTF_8);

    assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
    assertTrue(response, response.contains("Content-Type: text/html; charset=UTF-8\r\n"));
    assertTrue(response, response.contains("onclick=\"handleClick()\"")); // no click trackers: bolt decorator
    assertTrue(response, response.contains(">Get the samsung s4 deal</a>"));
  }
}
