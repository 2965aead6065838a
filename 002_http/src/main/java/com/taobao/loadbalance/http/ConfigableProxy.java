/*
 * Joins three interfaces into one type for a proxy implementation to implement.
 */
package com.taobao.loadbalance.http;

import com.taobao.loadbalance.AddressingServiceNeeder;

public interface ConfigableProxy extends ProxyOverServlet,
		AddressingServiceNeeder, RequestProcessorNeeder {

}
