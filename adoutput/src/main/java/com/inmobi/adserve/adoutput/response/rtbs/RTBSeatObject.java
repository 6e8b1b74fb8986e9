/*
 * Lombok data holder that groups an array of RTBBid entries under one seat.
 */
package com.inmobi.adserve.adoutput.response.rtbs;

import lombok.Data;

@Data
public class RTBSeatObject {
    
    protected RTBBid[] bid;
    protected String seat;
    protected Integer group;
    protected RTBSeatObjectExtension ext;
}
