/*
 * Relays an incoming servlet request to a backend address chosen by the addressing service and
 * returns the backend's answer, trying other addresses when one fails. init builds one pooled
 * HttpClient from the configuration fields, and every relay method and every Dynamically accessor
 * uses that client, so init must run after the setters and before any other call. Each relay
 * method loops up to addressRetryTimes times. It asks for an address, passing the addresses that
 * failed so far, and sends the request. On an exception or a status code in retryHttpStatusCode it
 * adds the address to that list and tries again, and it follows a redirect answer once with a
 * plain GET.
 */
package com.taobao.loadbalance.http;

import com.taobao.loadbalance.AddressingService;
import com.taobao.loadbalance.http.domain.HttpResultDO;
import com.taobao.loadbalance.http.domain.RewriteConfigPerRequest;
import com.taobao.loadbalance.http.impl.NoRewriteRequestProcessor;
import com.taobao.loadbalance.http.util.HttpUtil;
import com.taobao.loadbalance.http.util.ProxyContextUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.log4j.Logger;

/**
 * One instance can serve concurrent requests: the failed-address list and the method objects are
 * locals of each call, while the client and the configuration fields are shared.
 */
public class PoolingRelayTunnel implements RelayTunnel, HttpClientManager {

	private static final Logger logger = Logger.getLogger(PoolingRelayTunnel.class);

	/**
	 * Created only by init and null before it, so the relay methods and the Dynamically accessors
	 * need init to have run.
	 */
	private HttpClient client;

	private AddressingService addressingService;
	
	/**
	 * Used only by the deprecated relay methods, to turn the request and a chosen address into the
	 * target URL.
	 */
	private RelayConverter relayConverter;

	/**
	 * Called only by the non-deprecated getResponsePageWithHeader, after the proxy context is set
	 * up and before the HTTP method is built.
	 */
	private RequestProcessor requestProcessor = new NoRewriteRequestProcessor();

	// Configuration values.
	private int maxConnectionsPerHost = 20;

	/**
	 * The value -1 keeps the connection manager's own total limit, because init applies only
	 * positive values, as it does for maxConnectionsPerHost.
	 */
	private int maxTotalConnections = -1;

	/**
	 * In milliseconds. init applies zero and above, so only a negative value keeps the library
	 * default, and socketTimeout follows the same rule.
	 */
	private int connectionTimeout = 2000;

	private int socketTimeout = 2000;

	/**
	 * Milliseconds to wait for a free pooled connection when all are in use; init always applies
	 * it.
	 */
	private long connectionManagerTimeout = 50;

	/**
	 * Counts tries, not retries: the do-while loops run the body once, then again while the count
	 * is below this value. With 2 there are at most two addresses, and 0 or 1 still gives one try.
	 */
	private int addressRetryTimes = 2;

	/**
	 * Empty by default, so no status code causes a retry unless the setter supplies a list.
	 */
	private List<Integer> retryHttpStatusCode = new ArrayList<Integer>();

	/**
	 * Reads the configuration fields once. Later calls to the plain setters change only the
	 * fields, not the built client, so changes at runtime must go through the Dynamically methods.
	 * Calling init again replaces the client and its pool.
	 */
	public void init() {
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		if (maxConnectionsPerHost > 0) {
			connectionManager.getParams().setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);
		}
		if (maxTotalConnections > 0) {
			connectionManager.getParams().setMaxTotalConnections(maxTotalConnections);
		}

		if (connectionTimeout >= 0) {
			connectionManager.getParams().setConnectionTimeout(connectionTimeout);
		}

		if (socketTimeout >= 0) {
			connectionManager.getParams().setSoTimeout(socketTimeout);
		}

		client = new HttpClient(connectionManager);
		client.getParams().setConnectionManagerTimeout(connectionManagerTimeout);
	}
	
	/**
	 * Returns the dumped response as text. It is empty if no address is available on the first
	 * try. When tries run out, it is the last failure text ("Failed." plus the exception) or the
	 * dump of a response whose status was in the retry list.
	 */
	@Deprecated
	public String getResponsePage(HttpServletRequest req, Map<String, String> keyvaluePairs) {
		List<String> failedList = new ArrayList<String>();

		int retrytime = 0;
		StringBuilder page = new StringBuilder();

		do {
			retrytime++;
			String address = addressingService.getAddress(failedList);
			if (address == null) {
				if (failedList.isEmpty())
					logger.warn("一个可用地址都没有！");
				break;
			}
			String targetAddress = relayConverter.convert(req, address);

			if (logger.isDebugEnabled()) {
				logger.debug("Try " + retrytime + "th times with address: " + address);
				logger.debug("[getResponsePage]address=" + address);
				logger.debug("[getResponsePage]targetAddress=" + targetAddress);
			}
			HttpMethodBase httpMethod = getHttpMethod(req, targetAddress, keyvaluePairs);
			// Cookies are added on every try because each try builds a new method object.
			HttpClientUtil.addCookies(client, httpMethod, req);

			try {
				client.executeMethod(httpMethod);
				page = HttpClientUtil.dump(httpMethod);
			} catch (Exception e) {
				logger.error("Failed to address: " + address, e);
				page = new StringBuilder("Failed." + e);
				failedList.add(address);
				// The finally block still runs before continue, and continue in a do-while jumps
				// to the loop condition, so a failed try counts toward addressRetryTimes.
				continue;
			} finally {
				httpMethod.releaseConnection();
				// The temporary upload files of this request are deleted on an exception too.
				HttpClientUtil.deleteTempFileIfNeeded(req);
			}

			// A listed code marks the address failed, and the loop tries again while tries remain.
			// page keeps this response's dump in case none remain.
			if (retryHttpStatusCode.contains(httpMethod.getStatusCode())) {
				logger.info("Got http status code " + httpMethod.getStatusCode());
                failedList.add(address);
            }else{
            	//正常返回或者服务器判断出错误从这个函数返回；
            	int statuscode = httpMethod.getStatusCode();
    			if (statuscode == HttpStatus.SC_MOVED_TEMPORARILY || 
    				statuscode == HttpStatus.SC_MOVED_PERMANENTLY ||
    				statuscode == HttpStatus.SC_SEE_OTHER || 
    				statuscode == HttpStatus.SC_TEMPORARY_REDIRECT) {
    				// 从头中取出转向的地址
    				Header header = httpMethod.getResponseHeader("location");
    				if (header != null){
    					String newuri = header.getValue();
    					// A missing or empty Location value is treated as the root path "/".
    					if ((newuri == null) || (newuri.equals("")))
    						newuri = "/";
    					// The redirect is sent once as a GET without the original parameters or
    					// body. If it throws, page keeps the dump of the 3xx response.
    					GetMethod redirect = new GetMethod();
    					try{
    						// A relative Location is resolved against the URI that was asked for.
    						redirect.setURI(new URI(httpMethod.getURI(), newuri, true));
    						client.executeMethod(redirect);
    						page = HttpClientUtil.dump(redirect);
    					}catch (HttpException e){
    						logger.error("Failed to address: ", e);
    					}catch (IOException e)	{
    						logger.error("Failed to address: ", e);
    					}finally {
    						redirect.releaseConnection();
    					}
    				}else{
    					// Without a Location header the text is appended to the dump of the 3xx
    					// response, not put in its place.
    					page.append("Invalid redirect");
    				}
    			}
    			// Any status not in the retry list, including 4xx and 5xx, ends the loop with that
    			// response.
    			break;
            }
		} while (retrytime < addressRetryTimes);
		return page.toString();
	}

	/**
	 * Builds the outgoing method. The extra pairs go into the query string, a POST copies the
	 * request body, and any other request method becomes a GET. Example: target "/p" with pairs
	 * {a=1} gives "/p?&a=1", and target "/p?x=2" gives "/p?x=2&a=1". Keys and values are appended
	 * as given.
	 */
	private HttpMethodBase getHttpMethod(HttpServletRequest req, String targetAddress, Map<String, String> keyvaluePairs) {

		StringBuilder stringBuilder = new StringBuilder();

		if (targetAddress.indexOf("?") < 0) {
			stringBuilder.append(targetAddress).append("?");
		} else {
			stringBuilder.append(targetAddress);
		}

		Iterator<Map.Entry<String, String>> it;
		for (it = keyvaluePairs.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			stringBuilder.append("&" + e.getKey() + "=" + e.getValue());
		}

		String address = stringBuilder.toString();

		String method = req.getMethod();
		// The match is case-sensitive, so only the exact name "POST" takes this branch.
		if ("POST".equals(method)) {
			PostMethod post = new PostMethod(address);
			// The form body is encoded as GBK.
			post.getParams().setParameter("http.protocol.content-charset", "GBK");
			RequestContext requestContext = new ServletRequestContext(req);
			if (FileUpload.isMultipartContent(requestContext)) {
				try {
					// If no parts come back, or reading them throws an IOException, the POST is
					// returned without a request entity.
					Part[] parts = HttpClientUtil.processMultiFormData(req, keyvaluePairs);
					if (parts != null && parts.length > 0) {
						RequestEntity requestEntity = new MultipartRequestEntity(parts, post.getParams());
						post.setRequestEntity(requestEntity);
					}
				} catch (IOException e) {
					if (logger.isDebugEnabled())
						logger.debug("", e);
				}
			} else {
				Enumeration<String> e = req.getParameterNames();

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				while (e.hasMoreElements()) {
					String key = e.nextElement();
					// getParameter returns only the first value of a repeated parameter, so each
					// name is sent once.
					pairs.add(new NameValuePair(key, req.getParameter(key)));
				}
				post.setRequestBody(pairs.toArray(new NameValuePair[pairs.size()]));
			}
			return post;
		} else {
			return new GetMethod(address);
		}
	}

	/**
	 * The Dynamically methods read and change the live client and its connection manager, so init
	 * must have run; they leave the configuration fields as they were.
	 */
	public void setMaxConnectionsPerHostDynamically(int maxConnectionsPerHost) {
		client.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);
	}

	public int getMaxConnectionsPerHostDynamically() {
		return client.getHttpConnectionManager().getParams().getDefaultMaxConnectionsPerHost();
	}

	public void setMaxTotalConnectionsDynamically(int maxTotalConnections) {
		client.getHttpConnectionManager().getParams().setMaxTotalConnections(maxTotalConnections);
	}

	public int getMaxTotalConnectionsDynamically() {
		return client.getHttpConnectionManager().getParams().getMaxTotalConnections();
	}

	public void setConnectionManagerTimeoutDynamically(long connectionManagerTimeout) {
		client.getParams().setConnectionManagerTimeout(connectionManagerTimeout);
	}

	public long getConnectionManagerTimeoutDynamically() {
		return client.getParams().getConnectionManagerTimeout();
	}

	public void setConnectionTimeoutDynamically(int connectionTimeout) {
		client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
	}

	public int getConnectionTimeoutDynamically() {
		return client.getHttpConnectionManager().getParams().getConnectionTimeout();
	}

	public void setSocketTimeoutDynamically(int socketTimeout) {
		client.getHttpConnectionManager().getParams().setSoTimeout(socketTimeout);
	}

	public int getSocketTimeoutDynamically() {
		return client.getHttpConnectionManager().getParams().getSoTimeout();
	}

	/**
	 * Unlike the other Dynamically methods this only sets the field, which the retry loops read at
	 * each condition check.
	 */
	public void setAddressRetryTimesDynamically(int addressRetryTimes) {
		this.addressRetryTimes = addressRetryTimes;
	}

	public int getAddressRetryTimesDynamically() {
		return this.addressRetryTimes;
	}

	public void setAddressingService(AddressingService addressingService) {
		this.addressingService = addressingService;
	}

	@Deprecated
	public void setRelayConverter(RelayConverter relayConverter) {
		this.relayConverter = relayConverter;
	}

	public void setRequestProcessor(RequestProcessor requestProcessor) {
		this.requestProcessor = requestProcessor;
	}

	public void setMaxConnectionsPerHost(int maxConnectionsPerHost) {
		this.maxConnectionsPerHost = maxConnectionsPerHost;
	}

	public void setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setConnectionManagerTimeout(long connectionManagerTimeout) {
		this.connectionManagerTimeout = connectionManagerTimeout;
	}

	public void setAddressRetryTimes(int addressRetryTimes) {
		this.addressRetryTimes = addressRetryTimes;
	}

	/**
	 * Replaces the list rather than adding to it.
	 */
	public void setRetryHttpStatusCode(List<Integer> retryHttpStatusCode) {
		this.retryHttpStatusCode = retryHttpStatusCode;
	}	

	/**
	 * Each try starts from a fresh result. The returned result has nothing set by this method when
	 * no address is available, when the request cannot be turned into an HTTP method, or when
	 * every try fails.
	 */
	public HttpResultDO getResponsePageWithHeader(HttpServletRequest req, RewriteConfigPerRequest rewriteConfigPerRequest) {
		List<String> failedList = new ArrayList<String>();
		int retryCount = 0;
		HttpResultDO result = null;
		// 如果某个地址返回了错误的httpCode或者访问出现异常，就会进入重试机制，否则直接返回.
		do {
			retryCount++;
			result = new HttpResultDO();
			String address = addressingService.getAddress(failedList);
			if (address == null) {
				if (failedList.isEmpty()) {
					logger.warn("一个可用地址都没有！");
				}
				return result;
			}

			URL url = null;
			try {
				url = new URL(address);
			} catch (MalformedURLException e) {
				logger.error(e.getMessage(), e.getCause());
				failedList.add(address);
				// A malformed address counts as a failed try and uses up one of addressRetryTimes.
				continue;
			}

			// The context is rebuilt on every try, so the request processor's rewriting runs again
			// for each address.
			ProcessContextForPerRequest proxyContext = new ProcessContextForPerRequest();
			ProxyContextUtil.beforeProcess(req, proxyContext);
			// A null config is not copied in, leaving whatever beforeProcess put in the context.
			if(rewriteConfigPerRequest != null){
				proxyContext.setRewritePerRequest(rewriteConfigPerRequest);
			}
			//定制化rewrite流程，如果没有定制，则不做改写.
			requestProcessor.process(req, proxyContext);
			try {
				ProxyContextUtil.buildHttpMethod(req, proxyContext);
			} catch (IOException e) {
				logger.error(e.getMessage(), e.getCause());
				// A URI build or body read error comes from the request itself, not the backend, so
				// the method returns at once without trying other addresses.
				return result;
			}
			HttpMethodBase httpMethod = proxyContext.getHttpMethod();
			// The connection goes to the chosen address's host and port, while the virtual host
			// makes the Host header carry the request's own host. url.getPort() is -1 when the
			// address names no port.
			HostConfiguration hostConfig = new HostConfiguration();
			hostConfig.setHost(url.getHost(), url.getPort());
			hostConfig.getParams().setVirtualHost(proxyContext.getRequestUriHost());
			int statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
			String redirectLocation = null;
			try {
				statusCode = client.executeMethod(hostConfig, httpMethod);
				// Retry codes are checked before the redirect test, so a listed redirect code is
				// retried rather than followed. The finally block releases the connection before
				// continue.
				if (retryHttpStatusCode.contains(statusCode)) {
					//返回需要重试的状态码时进行重试
					failedList.add(address);
					continue;
				}

				// A null location means the response is final, and it is copied into the result
				// whatever its status.
				redirectLocation = HttpUtil.isRedirectAndReturnLocation(statusCode, httpMethod);
				if (redirectLocation == null) {
					result.setResponseCode(statusCode);
					result.setHeaderMap(HttpUtil.getResponseHeader(httpMethod));
					result.setContent(HttpUtil.getResponseContent(httpMethod));
					//如果收到了正常的返回结果，直接返回
					return result;
				}
			} catch (Exception e) {
				//异常的时候直接进入重试分支
				failedList.add(address);
				continue;
			} finally {
				httpMethod.releaseConnection();
			}
			// 如果是重定向状态码，需要重定向到location地址上；
			if (redirectLocation != null) {
				// The redirect target is fetched once with a plain GET, without the virtual host; a
				// relative Location is resolved against the address and the URI asked of it. If it
				// fails, the address counts as failed and the loop goes on to another address with an
				// empty result.
				httpMethod = new GetMethod();
				try {
					// The request URI is resolved against the address, and the Location against
					// that. For example, request URI "/a/b.htm" and Location "c.htm" give
					// "/a/c.htm" on the address's host, while an absolute Location is used as it
					// is.
					httpMethod.setURI(new URI(new URI(new URL(url, proxyContext.getRequestUri()).toString(), true),
							redirectLocation, true));
					statusCode = client.executeMethod(httpMethod);
					result.setResponseCode(statusCode);
					result.setHeaderMap(HttpUtil.getResponseHeader(httpMethod));
					result.setContent(HttpUtil.getResponseContent(httpMethod));
					return result;
				} catch (HttpException e) {
					logger.error("Failed to address: ", e);
				} catch (IOException e) {
					logger.error("Failed to address: ", e);
				} finally {
					httpMethod.releaseConnection();
				}
				failedList.add(address);
			}
		} while (retryCount < addressRetryTimes);
		// Reached only when tries run out, returning the result made for the last try.
		return result;
	}

	/**
	 *@Description  get response page with all the response headers
	 *@Deprecated  use {@link #getResponsePageWithHeader(HttpServletRequest, RewriteConfigPerRequest)}
	 */
	@Deprecated
	public HttpResultDO getResponsePageWithHeader(HttpServletRequest req, Map<String, String> keyvaluePairs) {

        // One result object is reused across tries, so it holds the latest try's outcome. A
        // transport failure sets 500, the "Failed." text and an empty header map.
        HttpResultDO result = new HttpResultDO();

		List<String> failedList = new ArrayList<String>();

		int retrytime = 0;
		StringBuilder page = new StringBuilder();

		do {
			retrytime++;
			String address = addressingService.getAddress(failedList);
			if (address == null) {
				if (failedList.isEmpty())
					logger.warn("一个可用地址都没有！");
				break;
			}
			String targetAddress = relayConverter.convert(req, address);

			if (logger.isDebugEnabled()) {
				logger.debug("Try " + retrytime + "th times with address: " + address);
				logger.debug("[getResponsePage]address=" + address);
				logger.debug("[getResponsePage]targetAddress=" + targetAddress);
			}
			HttpMethodBase httpMethod = getHttpMethod(req, targetAddress, keyvaluePairs);
			HttpClientUtil.addCookies(client, httpMethod, req);

			try {
				int responseCode=client.executeMethod(httpMethod);
				result.setResponseCode(responseCode);
				page = HttpClientUtil.dump(httpMethod);
                result.setContent(page.toString());
                result.setHeaderMap(HttpUtil.getResponseHeader(httpMethod));
			} catch (Exception e) {
				logger.error("Failed to address: " + address, e);
				page = new StringBuilder("Failed." + e);
                result.setResponseCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                result.setContent(page.toString());
                result.setHeaderMap(new HashMap<String, List<String>>());
				failedList.add(address);
				continue;
			} finally {
				httpMethod.releaseConnection();
				HttpClientUtil.deleteTempFileIfNeeded(req);
			}

			// A response with a retry-listed code is already stored in result, so it is returned
			// if no try remains.
			if (retryHttpStatusCode.contains(httpMethod.getStatusCode())) {
				logger.info("Got http status code " + httpMethod.getStatusCode());
                failedList.add(address);
            }else{
            	//正常返回或者服务器判断出错误从这个函数返回；
            	int responseCode = httpMethod.getStatusCode();
    			if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY || 
    				responseCode == HttpStatus.SC_MOVED_PERMANENTLY ||
    				responseCode == HttpStatus.SC_SEE_OTHER || 
    				responseCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
    				// 从头中取出转向的地址
    				Header header = httpMethod.getResponseHeader("location");
    				if (header != null){
    					String newuri = header.getValue();
    					if ((newuri == null) || (newuri.equals("")))
    						newuri = "/";
    					// If the redirect GET throws, result keeps the 3xx response stored above.
    					GetMethod redirect = new GetMethod();
    					try{
    						// A relative Location is resolved against the URI that was asked for.
    						redirect.setURI(new URI(httpMethod.getURI(), newuri, true));
    						responseCode=client.executeMethod(redirect);

							page = HttpClientUtil.dump(redirect);
							result.setResponseCode(responseCode);
                            result.setContent(page.toString());
                            result.setHeaderMap(HttpUtil.getResponseHeader(redirect));
    					}catch (HttpException e){
    						logger.error("Failed to address: ", e);
    					}catch (IOException e)	{
    						logger.error("Failed to address: ", e);
    					}finally {
    						redirect.releaseConnection();
    					}
    				}else{
    					page.append("Invalid redirect");
                        // A redirect status without a Location header is reported as 500, keeping
                        // the original response headers.
                        result.setResponseCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                        result.setContent(page.toString());
                        result.setHeaderMap(HttpUtil.getResponseHeader(httpMethod));
    				}
    			}
    			break;
            }
		} while (retrytime < addressRetryTimes);
		return result;
	}
}
