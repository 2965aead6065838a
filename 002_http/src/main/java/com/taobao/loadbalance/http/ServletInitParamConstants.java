/*
 * Names of the init-params read by RemoteUrlProxyFilter and RemoteUrlServlet, along with further
 * keys and the backtick default separator for the URL pattern list.
 */
package com.taobao.loadbalance.http;

public class ServletInitParamConstants {

	public static final String remoteUrlPatternKey = "remoteUrlPattern";
	
	public static final String remoteUrlPatternSplitChar = "remoteUrlPatternSplitChar";
	
	public static final String defaultUrlSplitChar = "`";
	
	public static final String proxyInjectorClassKey = "proxyInjectorClass";
	
	public static final String proxyBeanKey = "proxyBean";
	
	public static final String webxServiceConfigFileKey = "webxServiceConfigFile";


}
