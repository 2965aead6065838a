package com.taobao.loadbalance;

import java.util.List;

/**
 * 地址控制接口
 */
public interface AddressHandler extends AddressingService {
    /**
     * 设置地址列表
     */
    public void setAddressList(List<String> addressList);
}
