/*
 * Holds the state of one relayed request as it moves from setup through rewriting to the built
 * HTTP method. In PoolingRelayTunnel a new instance is made for each try.
 * ProxyContextUtil.beforeProcess fills it, the request processor works on it, and
 * ProxyContextUtil.buildHttpMethod uses it. The tunnel then reads the method, the request host and
 * the request URI from it.
 */
package com.taobao.loadbalance.http;

import com.taobao.loadbalance.http.domain.RewriteConfigPerRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpMethodBase;

public class ProcessContextForPerRequest {
	
	/**
	 * These are the codes for requestMethod. The default is METHOD_GET.
	 */
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;
	public static final int METHOD_PUT = 3;
	public static final int METHOD_HEAD = 4;
	
	//本次请求单独设定的DO,如果没有传入，则为空.
	private RewriteConfigPerRequest rewritePerRequest = null;
	/**
	 * Both header maps start empty and non-null, and their setters replace the whole map.
	 */
	private Map<String, List<String>> requestHeader = new HashMap<String, List<String>>();
	private Map<String, List<String>> reponseHeader = new HashMap<String, List<String>>();
	private String requestUriHost;
	private HttpMethodBase httpMethod;
	private String requestUri;
	/**
	 * Holds one of the METHOD_ codes, but nothing here checks that a value set is one of them.
	 */
	private int requestMethod = METHOD_GET;
	private String queryString;
	/**
	 * Null until set, since it has no default map.
	 */
	private Map<String, Set<String>> requestParamMap;
	
	public void setRequestHeader(Map<String, List<String>> requestHeader) {
		this.requestHeader = requestHeader;
	}

	public Map<String, List<String>> getRequestHeader() {
		return requestHeader;
	}

	public void setReponseHeader(Map<String, List<String>> reponseHeader) {
		this.reponseHeader = reponseHeader;
	}

	public Map<String, List<String>> getReponseHeader() {
		return reponseHeader;
	}

	public void setRequestUriHost(String requestUriHost) {
		this.requestUriHost = requestUriHost;
	}

	public String getRequestUriHost() {
		return requestUriHost;
	}

	public void setHttpMethod(HttpMethodBase httpMethod) {
		this.httpMethod = httpMethod;
	}

	public HttpMethodBase getHttpMethod() {
		return httpMethod;
	}

	public void setRequestMethod(int requestMethod) {
		this.requestMethod = requestMethod;
	}

	public int getRequestMethod() {
		return requestMethod;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setRewritePerRequest(RewriteConfigPerRequest rewritePerRequest) {
		this.rewritePerRequest = rewritePerRequest;
	}

	public RewriteConfigPerRequest getRewritePerRequest() {
		return rewritePerRequest;
	}
	
	
	/**
	 * True when a per-request config exists and at least one of its rewrite or remove parameter
	 * lists is non-null. An empty but non-null list still gives true, so callers must handle empty
	 * lists.
	 */
	public boolean needRewriteReqeustParamPerRequest(){
		if(rewritePerRequest == null){
			return false;
		}
		else if(rewritePerRequest.getRequestRewriteParamList() == null && rewritePerRequest.getRequestRemoveParamList() == null){
			return false;
		}else{
			return true;
		}
		
	}

	public void setRequestParamMap(Map<String, Set<String>> requestParamMap) {
		this.requestParamMap = requestParamMap;
	}

	public Map<String, Set<String>> getRequestParamMap() {
		return requestParamMap;
	}

}
