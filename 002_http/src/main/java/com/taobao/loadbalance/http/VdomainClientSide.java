/*
 * Client side whose data id, set in preSubscribe, is "httpbalance.vdomain." plus the vdomain. For
 * vdomains ending in ".daily.internal.example", filterAddress narrows the address list it
 * receives.
 */
package com.taobao.loadbalance.http;

import com.taobao.loadbalance.ClientSide;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VdomainClientSide extends ClientSide {

	private Log log = LogFactory.getLog(VdomainClientSide.class);
	
	private String vdomain;
	
	private String targetIpAndPort;
	
	public void setVdomain(String vdomain) {
		this.vdomain = vdomain;
	}

	public void setTargetIpAndPort(String targetIpAndPort) {
		this.targetIpAndPort = targetIpAndPort;
		if ( !targetIpAndPort.startsWith("http://") ) {
			log.error("setTargetIpAndPort() is not startsWith[http://]");
		}
	}

	@Override
	protected void preSubscribe(){
		if ( vdomain != null ) 
			this.setDataId("httpbalance.vdomain." + vdomain);
	}
	
	@Override
	protected List<String> filterAddress(List<String> addrList) {
		// 只对 daily 环境的 vdomain 做过滤
		if ( vdomain == null 
				|| !vdomain.endsWith(".daily.internal.example") ) {
			return addrList;
		}
		
		List<String> filterAddrList = new ArrayList<String>();
		if ( this.targetIpAndPort != null ) {
			// 如果指定了 targetIp, 则返回这个ip
			filterAddrList.add(this.targetIpAndPort);
			
		} else {
			// 否则保留所有 192.168. 网段的地址
			for ( String addr : addrList ) {
				if ( addr.startsWith("http://192.168.") ) {
					filterAddrList.add(addr);
				}
			}
		}
		return filterAddrList;
	}
}
