package com.taobao.loadbalance.http;

import com.taobao.loadbalance.http.domain.HttpResultDO;
import com.taobao.loadbalance.http.domain.RewriteConfigPerRequest;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Relay an request to get response page.
 * 
 */
public interface RelayTunnel {

	 /**
     * @Description send the request and return the response page
     * @param req : the http request data
     * @param keyvaluePairs : the key value pairs appended to the target address
     * @return the response page
     */
    @Deprecated
    public String getResponsePage(HttpServletRequest req, Map<String, String> keyvaluePairs);

    /**
     *@Description  get response page with all the response headers
     *@Deprecated  use {@link #getResponsePageWithHeader(HttpServletRequest, RewriteConfigPerRequest)}
     */
    @Deprecated
    public HttpResultDO getResponsePageWithHeader(HttpServletRequest req, Map<String, String> keyvaluePairs);


    /**
     * @Description     get response page with all the response headers
     *
     * @param req       the http request data submitted by client
     * @param rewriteConfigPerRequest   the config that will effect in this requset
     * @return          HttpResultDO  the result store the result
     */
    public HttpResultDO getResponsePageWithHeader(HttpServletRequest req, RewriteConfigPerRequest rewriteConfigPerRequest);
}
