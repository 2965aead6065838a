/*
 * Builds the backend URL for a relayed request by filling a MessageFormat pattern with the server
 * address and parts of the request; setPattern must be called before convert.
 */
package com.taobao.loadbalance.http;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class PatternRelayConverter implements RelayConverter{
    Logger logger = Logger.getLogger(PatternRelayConverter.class);
    
    private String pattern;

    /**
     * @param pattern The pattern to set.
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * 作为pattern的参数
     * @return 一个装有四个String的列表,按顺序依次是:ip,servlet在应用里的path,请求带着的uri,请求带着的参数
     */
    protected List<? extends Object> getPatternArgs(HttpServletRequest req,String serverAddress){
    	List<Object> res = new ArrayList<Object>();
        String contextPath = req.getContextPath();
        String pathInfo = req.getPathInfo() == null ? "" : req.getPathInfo();
        String queryStr = req.getQueryString() == null ? "" : "?"+req.getQueryString();
        res.add(serverAddress);
        res.add(contextPath);
        res.add(pathInfo);
        res.add(queryStr);
        return res;
    }
    
    public String convert(HttpServletRequest req,String serverAddress) {
    	List<? extends Object> args = getPatternArgs(req, serverAddress);
        return MessageFormat.format(pattern, args.toArray(new Object[args.size()]));
    }
}
