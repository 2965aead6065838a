/*
 * Servlet that hands every request to a ProxyOverServlet built lazily on first use by a factory
 * class named in its init-params. A volatile flag with a locked re-check keeps that build to one
 * success.
 */
package com.taobao.loadbalance.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoteUrlServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private ProxyOverServlet proxy;
	
	private volatile Boolean proxyInjected = false;
	
	/**
	 * Overrides service itself, so doGet/doPost dispatch never runs and every HTTP method is
	 * relayed.
	 */
	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		if(!proxyInjected) {
			injectDepsToProxy();
		}
		proxy.relay((HttpServletRequest)req, (HttpServletResponse)res);
	}

	private void injectDepsToProxy(){
		// Params are copied untrimmed here, unlike the filter, and rebuilt on every call until the
		// proxy exists.
		Map<String, String> paramMap = new HashMap<String, String>();
		Enumeration<String> paramNames = this.getInitParameterNames();
		while ( paramNames.hasMoreElements() ) {
			String paramName = paramNames.nextElement();
			paramMap.put(paramName, getInitParameter(paramName));
		}
		
		String injectClassName = paramMap.get(ServletInitParamConstants.proxyInjectorClassKey);
		if ( injectClassName == null ) {
			throw new RuntimeException("RemoteUrlServlet need init-param[proxyInjectorClass]");
		}
		
		synchronized (this) {
			if(proxyInjected){
				return;
			}
			try {
				// Any reflection failure leaves proxyInjected false, so the next request retries
				// the build.
				ProxyOverServletFactory proxyFactory = (ProxyOverServletFactory) Class.forName(injectClassName).newInstance();
				proxy = proxyFactory.newInstance(this.getServletContext(), paramMap);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			
			proxyInjected = true;
		}
	}
}
