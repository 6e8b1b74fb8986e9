/*
 * Empty extension type held in the ext field of RTBSeatObject.
 */
package com.inmobi.adserve.adoutput.response.rtbs;

public class RTBSeatObjectExtension {
	
}
