package com.taobao.loadbalance;

/**
 * 地址服务需要者（接口）
 */
public interface AddressingServiceNeeder {
    /**
     * 设置地址服务（接口）
     */
    public void setAddressingService(AddressingService addressingService);
}
