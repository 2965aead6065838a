package com.taobao.loadbalance;

import java.util.Collection;
import java.util.List;

/**
 * 地址服务接口
 */
public interface AddressingService {
    /**
     * 获取可用的单个地址，如果没有可用地址，则返回<code>null</code>
     */
    public String getAddress();

    /**
     * 获取可用的单个地址，如果没有可用地址，则返回<code>null</code>
     */
    public String getAddress(Collection<String> excludedAddresses);

    /**
     * 获取所有地址
     */
    public List<String> getAddressList();
}
