/*
 * Lombok data holder for one bid, with getters, setters, equals, hashCode and toString over all
 * twelve fields.
 */
package com.inmobi.adserve.adoutput.response.rtbs;

import lombok.Data;

@Data
public class RTBBid {
    
    protected String id;
    protected String impid;
    protected Float price;
    protected String adid;
    protected String nurl;
    protected String adm;
    protected String[] addomain;
    protected String iurl;
    protected String cid;
    protected String crid;
    protected Integer[] attr;
    protected RTBBidExtension ext;
}
