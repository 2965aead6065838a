/*
 * Setter contract for objects that take a RequestProcessor from outside.
 */
package com.taobao.loadbalance.http;

public interface RequestProcessorNeeder {
	public void setRequestProcessor(RequestProcessor requestProcessor);
}
