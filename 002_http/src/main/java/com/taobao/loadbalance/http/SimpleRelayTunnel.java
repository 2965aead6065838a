/*
 * Deprecated relay that fetches a backend page by GET and returns its body as text.
 * getResponsePage asks addressingService for an address and lets relayConverter turn the request
 * and that address into the target URL. Both header-returning variants just throw
 * UnsupportedOperationException.
 */
package com.taobao.loadbalance.http;

import com.taobao.loadbalance.AddressingService;
import com.taobao.loadbalance.http.domain.HttpResultDO;
import com.taobao.loadbalance.http.domain.RewriteConfigPerRequest;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * 一个简单的转发隧道。
 * @see RelayTunnel
 */
@Deprecated
public class SimpleRelayTunnel implements RelayTunnel {
	Logger logger = Logger.getLogger(SimpleRelayTunnel.class);

	/**
	 * Both addressingService and relayConverter must be set before getResponsePage, which calls
	 * them without null checks.
	 */
	private AddressingService addressingService;

	private RelayConverter relayConverter;

	public void setAddressingService(AddressingService addressingService) {
		this.addressingService = addressingService;
	}

	public void setRelayConverter(RelayConverter relayConverter) {
		this.relayConverter = relayConverter;
	}

	public String getResponsePage(HttpServletRequest req,
			Map<String, String> keyvaluePairs) {
		String address = addressingService.getAddress();
		String targetAddress = relayConverter.convert(req, address);
		System.out.println("[getResponsePage]address=" + address);
		System.out.println("[getResponsePage]targetAddress=" + targetAddress);
		logger.debug("[getResponsePage]address=" + address);
		logger.debug("[getResponsePage]targetAddress=" + targetAddress);

		// Each call builds its own client and connection manager, with 300000 ms (five minutes) to
		// connect and 60000 ms per read.
		HttpClient client = new HttpClient();
		client
				.setHttpConnectionManager(new MultiThreadedHttpConnectionManager());
		client.getHttpConnectionManager().getParams().setConnectionTimeout(
				300000);
		client.getHttpConnectionManager().getParams().setSoTimeout(60000);
		GetMethod get = new GetMethod(targetAddress);
		// HttpClientUtil is given the client, the GET and the incoming request before execution,
		// for cookies and headers.
		HttpClientUtil.addCookies(client, get, req);
		HttpClientUtil.handleHeader(req, get);
		StringBuilder page;
		try {
			client.executeMethod(get);
			page = HttpClientUtil.dump(get);
		} catch (Exception e) {
			e.printStackTrace();
			page = new StringBuilder("Failed." + e);
		} finally {
			// This call's own connection manager is closed with its connection.
			get.releaseConnection();
			((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
		}

		// The chosen address is appended as an HTML comment to every result, failures included.
		page.append("<!-- 该页面来自服务器：").append(address).append("-->");
		return page.toString();
	}

	public RelayConverter getRelayConverter() {
		return relayConverter;
	}

	public HttpResultDO getResponsePageWithHeader(HttpServletRequest req,
			RewriteConfigPerRequest rewriteParam) {
		throw new UnsupportedOperationException("SimpleRelayTunnel is deprecated");
	}

	public HttpResultDO getResponsePageWithHeader(HttpServletRequest req,
			Map<String, String> keyvaluePairs) {
		throw new UnsupportedOperationException("SimpleRelayTunnel is deprecated");
	}
}
