/*
 * Servlet filter that relays requests whose servlet path starts with a configured prefix to a
 * ProxyOverServlet and passes all other requests down the chain. init copies the init-params into
 * paramMap and derives the prefix list from them. The proxy is built lazily, on the first matching
 * request, by a factory class named in those params. A volatile flag with a re-check under a lock
 * keeps that build to one success.
 */
package com.taobao.loadbalance.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteUrlProxyFilter implements Filter {
	/**
	 * Default prefix, kept unless init finds a usable remoteUrlPattern param.
	 */
	private String[] proxyUrlList = new String[] { "/remoteUrlPattern" };
	
	Map<String, String> paramMap;
	
	private ProxyOverServlet proxy;
	
	/**
	 * Set only after proxy is assigned, so a thread that reads true through this volatile also
	 * sees the proxy.
	 */
	private volatile Boolean proxyInjected = false;

	private ServletContext servletContext = null;

	private static Log log = LogFactory.getLog(RemoteUrlProxyFilter.class);
	
	
	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		
		String urlPath = req.getServletPath();
		boolean proxyToRemote = false;
		for ( String proxyUrl : proxyUrlList ) {
			if ( urlPath.startsWith(proxyUrl) ) {
				proxyToRemote = true;
				break;
			}
		}
			
		// Non-matching requests continue down the chain, and a plain prefix test means "/shop"
		// also matches "/shopping". A matching request is answered by the proxy alone and never
		// reaches the chain.
		if ( !proxyToRemote ) {
			chain.doFilter(request, response);
			return;
		}
		HttpServletResponse res = (HttpServletResponse)response;
		if(!proxyInjected) {
			injectDepsToProxy();
		}
		proxy.relay(req, res);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		servletContext = filterConfig.getServletContext();
		Enumeration<String> paramNames = filterConfig.getInitParameterNames();
		paramMap = new HashMap<String, String>();
		while ( paramNames.hasMoreElements() ) {
			String paramName = paramNames.nextElement();
			paramMap.put(StringUtils.trim(paramName), StringUtils.trim(filterConfig.getInitParameter(paramName)));
		}
		setupRemoteUrlPattern();
	}

	private void setupRemoteUrlPattern(){
		String urlPatternStr = paramMap.get(ServletInitParamConstants.remoteUrlPatternKey);
		String urlSplitChar = ServletInitParamConstants.defaultUrlSplitChar;
		String urlSplitString = paramMap.get(ServletInitParamConstants.remoteUrlPatternSplitChar);
		if ( urlSplitString != null ) {
			urlSplitChar = urlSplitString.substring(0, 1);
		}
		if ( urlPatternStr != null && urlPatternStr.length() > 1 ) {
			String[] urlPatternList = urlPatternStr.split(Pattern.quote(urlSplitChar));
			List<String> urlList = new ArrayList<String>();
			for ( String urlPattern : urlPatternList ) {
				urlPattern = urlPattern.trim();
				if ( urlPattern.length() > 1 ) {
					if ( !urlPattern.startsWith("/") ) {
						urlPattern = "/" + urlPattern;
					}
					if ( urlPattern.endsWith("*") ) {
						urlPattern = urlPattern.substring(0, urlPattern.length() - 1);
					}
					urlList.add(urlPattern);
				}
			}
			proxyUrlList = urlList.toArray(new String[0]);
		}
	}
	
	private void injectDepsToProxy(){
		log.warn("injectDepsToProxy()");
		String injectClassName = paramMap.get(ServletInitParamConstants.proxyInjectorClassKey);
		// Checked outside the lock, so with the param missing every matching request fails here.
		if ( injectClassName == null ) {
			throw new RuntimeException("RemoteUrlServlet need init-param[proxyInjectorClass]");
		}
		
		synchronized (this) {
			if(proxyInjected){
				return;
			}
			try {
				// The factory needs an accessible no-arg constructor, and reflection failures are
				// rethrown unchecked. Because the flag stays false, the next matching request
				// tries the build again.
				ProxyOverServletFactory proxyFactory = (ProxyOverServletFactory) Class.forName(injectClassName).newInstance();
				proxy = proxyFactory.newInstance(servletContext, paramMap);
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

	public String[] getProxyUrlList(){
		return proxyUrlList;
	}
}
