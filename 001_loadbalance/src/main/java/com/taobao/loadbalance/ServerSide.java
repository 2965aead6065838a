/*
 * Publishes this process's own address to the config center under dataId and group, so the client
 * side can discover it. init first applies two optional filters to the local IP: an exclude set
 * matched exactly, then an include set matched by suffix. If either filter rejects the IP, init
 * returns without publishing; a null or empty set applies no filter. Only when both filters pass
 * does init run prePublish, register a publisher, publish address.toString() and then run
 * afterPublish.
 */
package com.taobao.loadbalance;

import com.taobao.config.client.Publisher;
import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.PublisherRegistration;

import java.util.Set;

/**
 * 服务端地址服务
 */
public class ServerSide {
    /** 发布者标识前缀 */
    private static final String PUBLISHER_PREFFIX = "LoadBalance-ServerSide-";

    /**
     * 地址
     */
    private Address address;

    /**
     * 配置中心注册组
     */
    private String group;

    /**
     * 发布的数据标识
     */
    private String dataId;

    /**
     * 排除发布的IP列表
     */
	private Set<String> excludeIpList;
	
	/**
	 * 包含发布的IP列表
	 */
	private Set<String> includeIpListWithEnding;

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setExcludeIpList(Set<String> excludeIpList) {
        this.excludeIpList = excludeIpList;
    }
    
    /**
     * 获取排除IP列表
     * 
     * @return 排除IP列表
     */
    public Set<String> getExcludeIpList() {
        return excludeIpList;
    }
    
    /**
     * 设置包含IP列表（以某些标识结尾）
     * 
     * @param includeIpListWithEnding IP列表(可为null或空，代表全包含)
     */
    public void setIncludeIpListWithEnding(Set<String> includeIpListWithEnding) {
    	this.includeIpListWithEnding = includeIpListWithEnding;
    }
    
    /**
     * 获取包含IP列表（以某些标识结尾）
     * 
     * @return 包含IP列表
     */
    public Set<String> getIncludeIpListWithEnding() {
    	return includeIpListWithEnding;
    }

    public void init() {
    	// The exclude set is checked first, so an IP that appears in both sets is never published.
    	if ((excludeIpList != null) && !excludeIpList.isEmpty()) {
    		String myIp = address.getIp();
    		if (excludeIpList.contains(myIp)) {
    			return;//根据排除IP列表，不进行发布
    		}
    	}
    	
    	if ((includeIpListWithEnding != null) && !includeIpListWithEnding.isEmpty()) {
    		String myIp = address.getIp();
    		boolean left = false;
    		
    		for (String ending : includeIpListWithEnding) {
				if (myIp.endsWith(ending)) {
					left = true;
					break;
				}
			}

    		// If no ending matches, neither hook runs and nothing is registered.
    		if (!left) {
    			return;//根据包含IP列表，不进行发布
    		}
    	}
    	
        prePublish();// 发布预处理

        String publisherId = PUBLISHER_PREFFIX + dataId;
        PublisherRegistration<String> registration = new PublisherRegistration<String>(publisherId, dataId);
        registration.setGroup(group);
        Publisher<String> publisher = PublisherRegistrar.register(registration);
        publisher.publish(address.toString());// 发布自身地址

        afterPublish();// 发布后处理
    }

    /**
     * 发布预处理（子类实现）
     */
    protected void prePublish() {
    }

    /**
     * 发布后处理（子类实现）
     */
    protected void afterPublish() {
    }
}
