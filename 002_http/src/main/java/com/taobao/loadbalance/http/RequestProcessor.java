/*
 * Contract for handling an HTTP request alongside its per-request context object.
 */
package com.taobao.loadbalance.http;

import javax.servlet.http.HttpServletRequest;

public interface RequestProcessor {
	void process(HttpServletRequest req, ProcessContextForPerRequest context);
}
