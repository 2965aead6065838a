/*
 * Fills the per-request context like the plain processor, but can change the path and the
 * parameters sent to the backend. The path comes from a PathRewriteHandler if one is set, else
 * from substring replacements in pathRewriteMap. When rewriting is needed, the POST form or the
 * query string is parsed into a parameter map and passed to ProxyContextUtil.rewriteRequestParam.
 * The fixed parameters are then put on top, so they win over both.
 */
package com.taobao.loadbalance.http.impl;

import com.taobao.loadbalance.http.AbstractRequestProcessor;
import com.taobao.loadbalance.http.ProcessContextForPerRequest;
import com.taobao.loadbalance.http.api.PathRewriteHandler;
import com.taobao.loadbalance.http.util.HttpUtil;
import com.taobao.loadbalance.http.util.ProxyContextUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * <pre>
 * 支持重写请求路径和请求参数的RequestProcessor
 * </pre>
 * 
 *
 */
public class RewriteRequestProcessor extends AbstractRequestProcessor {
	private Map<String, String>	 urlRewriteAppendQueryStringMap = new HashMap<String, String>();
	private Map<String, String>	 pathRewriteMap				 = new HashMap<String, String>();
	private PathRewriteHandler	  pathRewriteHandler			 = null;

	@Override
	public void process(HttpServletRequest req, ProcessContextForPerRequest proxyContext) {
//		填充所有请求header
		addAllRequestHeader(req, proxyContext);
//		特殊处理为真正发往后端的requestUri
		buildRequestUri(req, proxyContext);
		proxyContext.setQueryString(req.getQueryString());
		if (needRewriteReqeustParam(proxyContext)) {
			// 如果是post方法(2)，重写表单参数，否则重写queryString
			if (proxyContext.getRequestMethod() == ProcessContextForPerRequest.METHOD_POST) {
				rewritePostForm(req, proxyContext);
			}
			else {
				rewriteQueryString(req, proxyContext);
			}
//		 rewrite参数映射表
			rewirteParamMapByFixed(req, proxyContext);

		}
	}

	private void buildRequestUri(HttpServletRequest req, ProcessContextForPerRequest proxyContext) {
		// A handler takes precedence, and pathRewriteMap is ignored while one is set.
		if (pathRewriteHandler != null) {
			String requestUri = pathRewriteHandler.processAndreturnPath(req);
			proxyContext.setRequestUri(requestUri);
			return;
		}
		// Each configured old path replaces only its first occurrence in the URI, in the map's
		// iteration order, so a later entry sees earlier replacements. Example: URI /app/old/x
		// with {/old -> /new} becomes /app/new/x.
		if (pathRewriteHandler == null && pathRewriteMap.size() > 0) {
			StringBuilder sb = new StringBuilder(req.getRequestURI());
			for (Map.Entry<String, String> replacePath : pathRewriteMap.entrySet()) {
				String oldPath = replacePath.getKey();
				int start = sb.indexOf(oldPath);
				// 如果找到替换
				if (start != -1) {
					sb.replace(start, (start + oldPath.length()), replacePath.getValue());
				}
			}
			proxyContext.setRequestUri(sb.toString());
		}
		else {
			proxyContext.setRequestUri(req.getRequestURI());
		}
	}

	private void rewirteParamMapByFixed(HttpServletRequest req, ProcessContextForPerRequest proxyContext) {
		// This map was just set by rewritePostForm or rewriteQueryString, which is why process
		// calls this method only after one of them.
		Map<String, Set<String>> paramMap = proxyContext.getRequestParamMap();
		if (urlRewriteAppendQueryStringMap.size() > 0) {
			for (Map.Entry<String, String> entry : urlRewriteAppendQueryStringMap.entrySet()) {
				// Each key is sent with its configured value, whether or not the request had it; a
				// value the request had for it is replaced.
				Set<String> newValueList = new HashSet<String>();
				paramMap.put(entry.getKey(), newValueList);
				// 通过简单的${}占位符支持host和ip的动态变化
				newValueList.add(convertRequestParamValue(entry.getValue(), req, proxyContext));
			}
		}
	}

	/**
	 * 用post表单参数构建请求参数表并重写
	 */
	private void rewritePostForm(HttpServletRequest req, ProcessContextForPerRequest proxyContext) {
		Map<String, String[]> postForm = req.getParameterMap();
		Map<String, Set<String>> requestParamMap = new HashMap<String, Set<String>>();
		proxyContext.setRequestParamMap(requestParamMap);
		// getParameterMap holds the query string's parameters too, so they go in the form alone.
		proxyContext.setQueryString(null);
		for (Map.Entry<String, String[]> entry : postForm.entrySet()) {
			String valueList[] = entry.getValue();
			// A set drops repeated values and their order: a=1&a=1&a=2 gives {1, 2}.
			Set<String> valueSet = new HashSet<String>();
			requestParamMap.put(entry.getKey(), valueSet);
			for (String value : valueList) {
				valueSet.add(value);
			}
		}
		ProxyContextUtil.rewriteRequestParam(proxyContext);
	}

	/**
	 * 用queryString构建请求参数表并重写
	 */
	private void rewriteQueryString(HttpServletRequest req, ProcessContextForPerRequest proxyContext) {
		// This parses the query string already stored in the context, which process copied from
		// the request unchanged.
		Map<String, Set<String>> paramMap = HttpUtil.splitKvStringToMap(proxyContext.getQueryString());
		proxyContext.setRequestParamMap(paramMap);
		ProxyContextUtil.rewriteRequestParam(proxyContext);
	}

	private String convertRequestParamValue(String value, HttpServletRequest req,
			ProcessContextForPerRequest proxyContext) {
		// A placeholder matches only as the whole value, ignoring case; a placeholder with text
		// around it stays literal. Example: ${hostNoPort} with host example.com:8080 gives
		// example.com.
		if ("${host}".equalsIgnoreCase(value)) {
			return proxyContext.getRequestUriHost();
		}
		if ("${hostNoPort}".equalsIgnoreCase(value)) {
			String host = proxyContext.getRequestUriHost();
			int startOfColon = host.indexOf(':');
			if (startOfColon == -1) {
				return host;
			}
			return host.substring(0, startOfColon);
		}
		if ("${requestIp}".equalsIgnoreCase(value)) {
			return req.getRemoteAddr();
		}
		return value;
	}

	public void setUrlRewriteAppendQueryStringMap(Map<String, String> urlRewriteAppendQueryStringMap) {
		this.urlRewriteAppendQueryStringMap = urlRewriteAppendQueryStringMap;
	}

	public void setPathRewriteMap(Map<String, String> pathRewriteMap) {
		this.pathRewriteMap = pathRewriteMap;
	}

	/**
	 * Either condition alone is enough; with neither, the query string goes on as read and this
	 * class builds no parameter map.
	 */
	private boolean needRewriteReqeustParam(ProcessContextForPerRequest proxyContext) {
		// 请求级配置要求重写，或配置了固定参数时，需要rewrite param
		if (proxyContext.needRewriteReqeustParamPerRequest()) {
			return true;
		}
		if (urlRewriteAppendQueryStringMap.size() > 0) {
			return true;
		}
		return false;
	}

	public void setPathRewriteHandler(PathRewriteHandler pathRewriteHandler) {
		this.pathRewriteHandler = pathRewriteHandler;
	}

}
