/*
 * Server side publishing under "httpbalance.vdomain." plus its vdomain, the same data id
 * VdomainClientSide builds for that vdomain.
 */
package com.taobao.loadbalance.http;

import com.taobao.loadbalance.ServerSide;

public class VdomainServerSide extends ServerSide {

	private String vdomain;
	
	public void setVdomain(String vdomain) {
		this.vdomain = vdomain;
	}

	@Override
	protected void prePublish(){
		if ( vdomain != null ) 
			this.setDataId("httpbalance.vdomain." + vdomain);
	}
}
