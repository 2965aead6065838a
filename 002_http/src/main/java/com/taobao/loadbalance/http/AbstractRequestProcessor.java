/*
 * Base class for request processors: subclasses do their work in process, and can call
 * addAllRequestHeader to copy the servlet request's headers into the per-request context and
 * record its Host value.
 */
package com.taobao.loadbalance.http;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractRequestProcessor implements RequestProcessor{
    /**
	 * 子类的处理必须在这个方法里面完成
	 * 
	 * @param req
	 * @param processContext
	 */
	public abstract void process(HttpServletRequest req,ProcessContextForPerRequest processContext);
	
	/**
	 * 来自HttpServletRequest的所有Header,HTTP的所有附加数据，比如URI,METHOD,cookie,都存储在Header中.
	 * 将它们全部写入ProcessContextForPerRequest中,处理Http头的方法不应当和实际的处理逻辑相关.
	 * 
	 * @param req
	 * @param processContext
	 */
	protected void addAllRequestHeader(HttpServletRequest req,ProcessContextForPerRequest processContext){
		Map<String,List<String>> requestHeaderMap =  processContext.getRequestHeader(); 
		Enumeration<String> headerNameEnum = req.getHeaderNames();
		while(headerNameEnum.hasMoreElements()){
			String headerName = headerNameEnum.nextElement();
			// Every value of a header is kept, as a list; put replaces any entry already stored
			// under that name.
			requestHeaderMap.put(headerName,Collections.list(req.getHeaders(headerName)));
		}
		// Tries "Host", then "host", then "HOST". Only the first value is used, and when no
		// spelling is present the host is set to "" instead of being left unset.
		List<String> hostValue = requestHeaderMap.get("Host");
		if(hostValue == null){
			hostValue = requestHeaderMap.get("host");
			if(hostValue == null)
				hostValue = requestHeaderMap.get("HOST");
		}
		if(hostValue != null){
			processContext.setRequestUriHost(hostValue.get(0));	
		} else {
			processContext.setRequestUriHost("");
		}
	}
}
