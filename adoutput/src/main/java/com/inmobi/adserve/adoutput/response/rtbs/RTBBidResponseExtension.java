package com.inmobi.adserve.adoutput.response.rtbs;

/**
 * RTB AdServer Response extension
 */
public class RTBBidResponseExtension {
	
}
