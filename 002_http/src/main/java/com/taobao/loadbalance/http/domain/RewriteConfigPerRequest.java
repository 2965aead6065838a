/*
 * Holds a request's parameter-rewrite settings: a map from a parameter name to a set of values,
 * and a set of parameter names. Both start null, and the setters keep the given collections
 * without copying them.
 */
package com.taobao.loadbalance.http.domain;

import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * 用于对请求进行重写的配置信息
 * </pre>
 * 
 *
 */
public class RewriteConfigPerRequest {
	private Map<String, Set<String>>	requestRewriteParamList	= null;
	private Set<String>					requestRemoveParamList	= null;

	public Set<String> getRequestRemoveParamList() {
		return requestRemoveParamList;
	}

	public void setRequestRemoveParamList(Set<String> requestRemoveParamList) {
		this.requestRemoveParamList = requestRemoveParamList;
	}

	public void setRequestRewriteParamList(Map<String, Set<String>> requestRewriteParamList) {
		this.requestRewriteParamList = requestRewriteParamList;
	}

	public Map<String, Set<String>> getRequestRewriteParamList() {
		return requestRewriteParamList;
	}

}
