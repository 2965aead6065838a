package com.taobao.loadbalance.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Relay an request to a server.
 * 
 */
public interface ProxyOverServlet {

	/**
	 * Relay the request.
	 */
	public void relay(HttpServletRequest request, HttpServletResponse response);
}
