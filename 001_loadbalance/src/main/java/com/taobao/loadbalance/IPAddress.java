/*
 * An Address built on an IP: it renders an InetAddress as host-address text, adds the port only
 * when one is set, and builds an http URL from its string form.
 */
package com.taobao.loadbalance;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IP地址对象，支持端口
 */
public class IPAddress extends Address {
	/**
	 * 日志对象
	 */
	private static Log log = LogFactory.getLog(IPAddress.class);
	
	/**
	 * 端口
	 */
	private int port;
	
	/**
	 * 设置端口
	 */
	public void setPort(int port) {
        this.port = port;
    }
	
	/**
	 * 获取IP地址字符串
	 * 
	 * @param ip IP地址
	 * @return IP地址字符串
	 */
	@Override
	protected String formAddress(InetAddress ip) {
		String addr = ip.getHostAddress();
        if (port > 0) {
        	addr += ":" + port;
        }
        return addr;
    }
	
	@Override
	public boolean isURL() {
		return false;
	}
	
	/**
	 * 获取IP地址URL
	 * 
	 * @return IP地址URL
	 */
	@Override
	public URL toURL() {
		try {
			// If the URL is malformed, the error is logged and null is returned.
			return new URL("http://" + toString());
		} catch (MalformedURLException e) {
			log.error(e.getMessage(), e.getCause());
			return null;
		}
	}
}
