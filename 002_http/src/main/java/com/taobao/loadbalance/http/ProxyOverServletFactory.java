/*
 * Declares a factory that builds a ProxyOverServlet from a servlet context and key/value pairs.
 */
package com.taobao.loadbalance.http;

import java.util.Map;

import javax.servlet.ServletContext;

public interface ProxyOverServletFactory {

	public ProxyOverServlet newInstance(ServletContext servletContext, Map<String, String> keyvaluePairs);
}
