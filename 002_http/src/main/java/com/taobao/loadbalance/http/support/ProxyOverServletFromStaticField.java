/*
 * Builds a new ConfigableProxyImpl on each call from dependencies held in static fields, which
 * must be assigned before newInstance and are shared by every instance of the factory. A null
 * requestProcessor leaves the proxy's default NoRewriteRequestProcessor in place, while the
 * addressing service is set even when null. setupConfigableProxyDeps applies the same wiring to a
 * proxy built elsewhere.
 */
package com.taobao.loadbalance.http.support;

import com.taobao.loadbalance.AddressingService;
import com.taobao.loadbalance.http.ConfigableProxy;
import com.taobao.loadbalance.http.ProxyOverServlet;
import com.taobao.loadbalance.http.ProxyOverServletFactory;
import com.taobao.loadbalance.http.RequestProcessor;
import com.taobao.loadbalance.http.impl.ConfigableProxyImpl;

import java.util.Map;

import javax.servlet.ServletContext;

/**
 * 最简单的一个实现,无disposable处理
 * 
 * 
 */
public class ProxyOverServletFromStaticField implements ProxyOverServletFactory {

	public static AddressingService	addrService;
	public static RequestProcessor	 requestProcessor;

	public void setupConfigableProxyDeps(ServletContext servletContext, ConfigableProxy proxy,
			Map<String, String> params) {
		proxy.setAddressingService(addrService);
		if (requestProcessor != null) {
			proxy.setRequestProcessor(requestProcessor);
		}
	}

	// 用静态字段中的依赖构建ConfigableProxyImpl
	public ProxyOverServlet newInstance(ServletContext servletContext, Map<String, String> paramMap) {

		ConfigableProxyImpl proxy = new ConfigableProxyImpl();

		proxy.setAddressingService(addrService);
		if (requestProcessor != null) {
			proxy.setRequestProcessor(requestProcessor);
		}
		return proxy;
	}
}
