/*
 * Carries one relayed response: its status code, its headers and its body as text.
 */
package com.taobao.loadbalance.http.domain;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 转发请求的结果：状态码、响应头和响应内容
 * </pre>
 */
public class HttpResultDO {
	private int							responseCode;
	/**
	 * Each header name maps to every value received under it, in arrival order.
	 */
	private Map<String, List<String>>	headerMap;
	private String						content;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public Map<String, List<String>> getHeaderMap() {
		return headerMap;
	}

	public void setHeaderMap(Map<String, List<String>> headerMap) {
		this.headerMap = headerMap;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
