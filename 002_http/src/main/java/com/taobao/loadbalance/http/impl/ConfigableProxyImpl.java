/*
 * Relays one servlet request to a backend address and copies the backend's reply back to the
 * client. relay asks the addressing service for a base URL and lets ProxyContextUtil and the
 * configured RequestProcessor fill a per-request context. It then builds the HttpClient method
 * from that context and sends it to the backend. Status and headers are copied, a 302 with a
 * Location becomes a servlet redirect, and the body is copied or streamed. Each call builds its
 * own client and connection manager, so the fields hold only configuration set before use.
 */
package com.taobao.loadbalance.http.impl;

import com.taobao.loadbalance.AddressingService;
import com.taobao.loadbalance.http.ConfigableProxy;
import com.taobao.loadbalance.http.ProcessContextForPerRequest;
import com.taobao.loadbalance.http.RequestProcessor;
import com.taobao.loadbalance.http.util.ProxyContextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@see ConfigableProxy}
 * 
 */
public class ConfigableProxyImpl implements ConfigableProxy {
	private Log				 log					 = LogFactory.getLog(ConfigableProxyImpl.class);

	private AddressingService	addressingService		 = null;
	/**
	 * Used when no processor is set; it passes the headers, path and query string through without
	 * rewriting them.
	 */
	private RequestProcessor	requestProcessor		 = new NoRewriteRequestProcessor();
	/**
	 * Both timeouts default to 8000 ms: the first bounds opening the backend connection, the
	 * second each wait for data on it.
	 */
	private int				 connectionTimeoutMs		= 8 * 1000;
	private int				 soTimeoutMs				= 8 * 1000;

	public void setAddressingService(AddressingService addressingService) {
		this.addressingService = addressingService;
	}

	public void setRequestProcessor(RequestProcessor requestProcessor) {
		this.requestProcessor = requestProcessor;
	}

	public void setConnectionTimeoutMs(int connectionTimeoutMs) {
		this.connectionTimeoutMs = connectionTimeoutMs;
	}

	public void setSoTimeoutMs(int soTimeoutMs) {
		this.soTimeoutMs = soTimeoutMs;
	}

	public void relay(HttpServletRequest req, HttpServletResponse res) {
		HttpClient client = new HttpClient();
		String address = addressingService.getAddress();
		// With no address, or with a malformed one below, the method returns without writing
		// anything to the response.
		if (address == null) {
			return;
		}
		URL url = null;
		try {
			url = new URL(address);
		}
		catch (MalformedURLException e) {
			log.error(e.getMessage(), e.getCause());
			return;
		}
		ProcessContextForPerRequest proxyContext = new ProcessContextForPerRequest();
		ProxyContextUtil.beforeProcess(req, proxyContext);
		// The processor runs after beforeProcess and before buildHttpMethod, because the outgoing
		// method is built from what the processor put in the context.
		requestProcessor.process(req, proxyContext);
		// 根据处理后的上下文构建httpMethod
		try {
			ProxyContextUtil.buildHttpMethod(req, proxyContext);
		}
		catch (IOException e) {
			log.error(e.getMessage(), e.getCause());
			return;
		}
		// 设置连接和读取超时
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		params.setConnectionTimeout(connectionTimeoutMs);
		params.setSoTimeout(soTimeoutMs);
		HttpConnectionManager connectionManager = new SimpleHttpConnectionManager();
		connectionManager.setParams(params);
		client.setHttpConnectionManager(connectionManager);
		HttpMethodBase httpMethod = proxyContext.getHttpMethod();
		// 设置不要自动跳转重定向
		httpMethod.setFollowRedirects(false);
		HostConfiguration hostConfig = new HostConfiguration();
		// The connection goes to the backend's host and port (-1 when the address has no explicit
		// port), while the virtual host makes the Host header carry the host the client asked for.
		hostConfig.setHost(url.getHost(), url.getPort());
		hostConfig.getParams().setVirtualHost(proxyContext.getRequestUriHost());
		try {
			// 向后端发请求
			int statusCode = client.executeMethod(hostConfig, httpMethod);
			res.setStatus(statusCode);
			// 拷贝后端的响应头信息到前端
			Header[] headers = httpMethod.getResponseHeaders();
			boolean chunked = false;
			String location = null;
			for (Header header : headers) {
				if (header.getName().equalsIgnoreCase("Transfer-Encoding")
						&& header.getValue().equalsIgnoreCase("chunked")) {
					// 不要设置chunked,因为我们要手工写流
					chunked = true;
				}
				else {
					res.setHeader(header.getName(), header.getValue());
				}
				// Location is also copied as a header above; it is kept here so a 302 can become
				// sendRedirect, while other redirects reach the client as status plus copied
				// header, because redirects are not followed.
				if (header.getName().equalsIgnoreCase("location")) {
					location = header.getValue();
				}
			}
			// 如果是重定向
			if (statusCode == HttpServletResponse.SC_MOVED_TEMPORARILY && location != null) {
				res.sendRedirect(location);
				return;
			}
			OutputStream out = res.getOutputStream();
			InputStream in = httpMethod.getResponseBodyAsStream();
			if (!chunked) {
				// 从后端输出流向前端输出流写数据
				IOUtils.copy(httpMethod.getResponseBodyAsStream(), out);
			}
			else {
				// 是chunked的,每次写完都flush
				byte[] buffer = new byte[2048];
				int n = 0;
				// Each chunk is flushed as soon as it is read, so the client gets data as the
				// backend produces it instead of when the servlet buffer fills.
				while (-1 != (n = in.read(buffer))) {
					out.write(buffer, 0, n);
					out.flush();
				}
			}
			out.close();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e.getCause());
			return;
		}
		finally {
			// 释放链接
			httpMethod.releaseConnection();
		}

	}
}
