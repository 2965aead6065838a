/*
 * Fills the per-request context straight from the incoming request: headers via
 * addAllRequestHeader, the request URI and the query string, with no rewriting.
 * ConfigableProxyImpl uses it by default.
 */
package com.taobao.loadbalance.http.impl;

import com.taobao.loadbalance.http.AbstractRequestProcessor;
import com.taobao.loadbalance.http.ProcessContextForPerRequest;

import javax.servlet.http.HttpServletRequest;

public class NoRewriteRequestProcessor extends AbstractRequestProcessor {

	@Override
	public void process(HttpServletRequest req, ProcessContextForPerRequest proxyContext) {
//		填充所有请求header
		addAllRequestHeader(req, proxyContext);
//		设置真正发往后端的requestUri
		proxyContext.setRequestUri(req.getRequestURI());
		proxyContext.setQueryString(req.getQueryString());
	}
}
