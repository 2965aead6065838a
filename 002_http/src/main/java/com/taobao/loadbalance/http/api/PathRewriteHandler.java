/*
 * Contract for turning an incoming HTTP request into a rewritten path string.
 */
package com.taobao.loadbalance.http.api;

import javax.servlet.http.HttpServletRequest;

public interface PathRewriteHandler {

	String processAndreturnPath(HttpServletRequest request);
}
