package com.taobao.loadbalance.http.util;

import com.taobao.loadbalance.http.ProcessContextForPerRequest;
import com.taobao.loadbalance.http.domain.RewriteConfigPerRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

public class ProxyContextUtil {

	public static void beforeProcess(HttpServletRequest req, ProcessContextForPerRequest proxyContext) {
		final String method = req.getMethod();
		// Any method other than POST, PUT or HEAD, including DELETE or OPTIONS, is forwarded as
		// GET.
		int requestMethod = ProcessContextForPerRequest.METHOD_GET;
		HttpMethodBase httpMethod = null;
		if("POST".equalsIgnoreCase(method)) {
			httpMethod = new PostMethod();
			requestMethod = ProcessContextForPerRequest.METHOD_POST;
		} else if("PUT".equalsIgnoreCase(method)) {
			httpMethod = new PutMethod();
			requestMethod = ProcessContextForPerRequest.METHOD_PUT;
		} else if("HEAD".equalsIgnoreCase(method)) {
			httpMethod = new HeadMethod();
			requestMethod = ProcessContextForPerRequest.METHOD_HEAD;
		} else {
			httpMethod = new GetMethod();
			requestMethod = ProcessContextForPerRequest.METHOD_GET;
		}
		proxyContext.setHttpMethod(httpMethod);
		proxyContext.setRequestMethod(requestMethod);
	}

	public static void buildHttpMethod(HttpServletRequest req, ProcessContextForPerRequest proxyContext) throws IOException {
		HttpMethodBase httpMethod = proxyContext.getHttpMethod();
		String requestUri = proxyContext.getRequestUri();
		URI uri;
		try {
			// The request URI comes escaped, as getRequestURI gives it, so "%20" stays as it is.
			uri = new URI(requestUri, true);
		} catch (URIException e) {
			// A character such as "|", which clients may send unescaped, is escaped here.
			uri = new URI(requestUri, false);
		}
		httpMethod .setURI(uri);
		String queryString = proxyContext.getQueryString();
		Map<String, Set<String>> requestParam = proxyContext.getRequestParamMap();
		
		switch(proxyContext.getRequestMethod()){
			case ProcessContextForPerRequest.METHOD_POST:
				// For POST the parameters go into the form body: the rewritten map when there is one,
				// even if rewriting left it empty, else the request's own form. Both are built from
				// getParameterMap, which holds the query string's parameters too, so rewritePostForm
				// and buildPostRequest drop the query string.
				if(queryString != null) {
					httpMethod.setQueryString(queryString);
				}
				if(requestParam != null && requestParam.size() > 0) {
					// Safe to cast because beforeProcess creates a PostMethod whenever the request
					// method code is METHOD_POST.
					PostMethod postMethod = (PostMethod)httpMethod;
					for (Entry<String, Set<String>> entry : requestParam.entrySet()) {
						Set<String> valueList = entry.getValue();
						for(String value : valueList) {
							postMethod.addParameter(entry.getKey(), value);
						}
					}
				} else if(requestParam == null) {
					buildPostRequest(req, proxyContext);
				}
				break;
			case ProcessContextForPerRequest.METHOD_PUT:
				// A PUT sends on the request's own body, which the container leaves unread, and then
				// takes its query string as the other methods do.
				((PutMethod)httpMethod).setRequestEntity(new InputStreamRequestEntity(req.getInputStream(), req.getContentLength()));
			default:
				// For non-POST methods the parameter map replaces the original query string
				// entirely, even if rewriting left it empty; the raw query string is used only when
				// there is no map.
				if(requestParam != null && requestParam.size() > 0) {
					String newQueryString = HttpUtil.mergeMapToKvString(requestParam);
			    	httpMethod.setQueryString(newQueryString);
				} else if(requestParam == null) {
					if(queryString != null) {
						httpMethod.setQueryString(queryString);
					}
				}
				break;
		}
		
		// Every value of a multi-valued header is added as a separate header line. Content-Length
		// is left to HttpClient, which sets it for the body that it sends.
		for(Entry<String, List<String>> entry : proxyContext.getRequestHeader().entrySet()) {
		    if("Content-Length".equalsIgnoreCase(entry.getKey())) {
		        continue;
		    }
		    for(String value : entry.getValue()) {
		        httpMethod.addRequestHeader(entry.getKey(), value);
		    }
		}
	}
	
	public static void buildPostRequest(HttpServletRequest req, ProcessContextForPerRequest proxyContext) {
		// Assumes beforeProcess chose POST; any other method object makes this cast throw
		// ClassCastException.
		PostMethod postMethod = (PostMethod)proxyContext.getHttpMethod();
		Map<String, String[]> paramMap = req.getParameterMap();
		// getParameterMap holds the query string's parameters too, so they go in the form alone.
		postMethod.setQueryString((String)null);
		for(Entry<String, String[]> entry : paramMap.entrySet()) {
			for(String value : entry.getValue()) {
				postMethod.addParameter(entry.getKey(), value);
			}
		}
	}
	
	public static void rewriteRequestParam(ProcessContextForPerRequest proxyContext) {
		RewriteConfigPerRequest rewriteConfig = proxyContext.getRewritePerRequest();
		if(rewriteConfig == null) {
			return;
		}
		Map<String, Set<String>> paramMap = proxyContext.getRequestParamMap();
		Map<String, Set<String>> rewriteMap = rewriteConfig.getRequestRewriteParamList();
		if(rewriteMap != null && rewriteMap.size() > 0) {
			for(Entry<String, Set<String>> entry : rewriteMap.entrySet()) {
				// Rewritten parameters replace any existing values for the same name rather than
				// being merged with them.
				paramMap.put(entry.getKey(), entry.getValue());
			}
		}
		Set<String> removeList = rewriteConfig.getRequestRemoveParamList();
		// Removal runs after rewriting, so a name in both lists ends up absent.
		if(removeList != null) {
			for(String paramName : removeList) {
				paramMap.remove(paramName);
			}
		}
	}
}
