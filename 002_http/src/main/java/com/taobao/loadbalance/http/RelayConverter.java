package com.taobao.loadbalance.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Convert an request to a address.
 *
 */
public interface RelayConverter {

	/**
	 * Maps a request and a backend address to the target URL that is relayed.
	 */
	public String convert(HttpServletRequest req, String address);
	
}
