/*
 * Holds the RTB bid response: its id, its bid id and its seat bids. Lombok's @Data generates the
 * accessors.
 */
package com.inmobi.adserve.adoutput.response.rtbs;

import lombok.Data;

/**
 * RTB AdServer bid response
 */
@Data
public class RTBBidResponse {

    protected String id;
    protected String bidid;
    protected RTBSeatObject[] seatbid;
}
