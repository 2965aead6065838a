/*
 * Supplies the proxy as a bean from the Spring web application context tied to the servlet
 * context, looked up by the name in the proxyBean init parameter. A missing parameter raises a
 * RuntimeException, and a bean of another type fails the cast with a ClassCastException.
 */
package com.taobao.loadbalance.http.support;

import com.taobao.loadbalance.http.ProxyOverServlet;
import com.taobao.loadbalance.http.ProxyOverServletFactory;

import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 从spring web的上下文中获取实现
 * 
 * 
 */
public class ProxyOverServletFromSpringWeb implements ProxyOverServletFactory {

	public ProxyOverServlet newInstance(ServletContext servletContext, Map<String, String> paramMap) {
		ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		String proxyBeanName = paramMap.get("proxyBean");

		if (proxyBeanName == null) { throw new RuntimeException("RemoteUrlServlet need init-param[proxyBean]"); }

		// Each call returns the bean the context holds, so callers share one proxy if the bean is
		// a singleton.
		ProxyOverServlet proxy = (ProxyOverServlet) ctx.getBean(proxyBeanName);

		if (proxy == null) { throw new RuntimeException("bean[" + proxyBeanName + "] is null"); }
		return proxy;
	}
}
