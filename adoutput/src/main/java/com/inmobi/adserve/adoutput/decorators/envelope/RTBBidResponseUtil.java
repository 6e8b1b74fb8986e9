/*
 * Wraps one ad as an RTB bid response with exactly one seat that holds exactly one bid.
 */
package com.inmobi.adserve.adoutput.decorators.envelope;

import com.inmobi.adserve.adoutput.adapters.AccessorizedAd;
import com.inmobi.adserve.adoutput.adapters.AccessorizedTask;
import com.inmobi.adserve.adoutput.response.rtbs.RTBBid;
import com.inmobi.adserve.adoutput.response.rtbs.RTBBidResponse;
import com.inmobi.adserve.adoutput.response.rtbs.RTBSeatObject;

import lombok.Data;

@Data
public class RTBBidResponseUtil {

  /**
   * The response bidid is the task's request id and its id is the task's RTBS request id. The
   * bid's impid is the task's RTBS impression id, while its adid is the ad's impression id.
   */
  public static RTBBidResponse make(final AccessorizedTask accessorizedTask, final AccessorizedAd accessorizedAd) {
    final RTBBidResponse rtbBidResponse = new RTBBidResponse();
    final String uniqueRequestId = accessorizedTask.getRequestId();
    rtbBidResponse.setBidid(uniqueRequestId);
    rtbBidResponse.setId(accessorizedTask.getRtbsRequestId());
    final RTBSeatObject[] seatbid = new RTBSeatObject[1];
    final RTBSeatObject seatbidObject = new RTBSeatObject();
    final RTBBid bidObject = new RTBBid();
    final String impId = accessorizedTask.getRtbsImpressionId();
    // The price stays null when the ad has no eCPM; otherwise the double is narrowed to float, so
    // 1.25 becomes 1.25f, and values that float cannot represent exactly lose precision.
    Float price = null;
    final Double ecpm = accessorizedAd.getAdEcpm();
    if (null != ecpm) {
      price = ecpm.floatValue();
    }
    bidObject.setPrice(price);
    bidObject.setImpid(impId);
    bidObject.setAdid(accessorizedAd.getImpressionId());
    RTBBid[] bid = new RTBBid[1];
    bid[0] = bidObject;
    seatbidObject.setBid(bid);
    seatbid[0] = seatbidObject;
    rtbBidResponse.setSeatbid(seatbid);
    return rtbBidResponse;
  }
}
