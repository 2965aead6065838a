/*
 * Keeps a list of addresses current through a config-center subscription and hands addresses out
 * from it. init registers a subscriber for dataId in group. Each data push is logged, turned into
 * a string list, passed through filterAddress and given to addressHandler, which then answers
 * getAddress. A non-null specifedAddress bypasses the handler for both getAddress forms. group,
 * dataId and addressHandler must be set before init, because the registration and the observer use
 * them directly.
 */
package com.taobao.loadbalance;

import com.taobao.config.client.Subscriber;
import com.taobao.config.client.SubscriberDataObserver;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.config.client.SubscriberRegistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 客户端地址服务
 */
public class ClientSide implements AddressingService {
    /** 订阅者标识前缀 */
    private static final String SUBSCRIBER_PREFFIX = "LoadBalance-ClientSide-";

    /**
     * 日志服务
     */
    private final static Logger logger = Logger.getLogger(ClientSide.class);

    /**
     * When non-null, this address is returned by every getAddress call, whatever the subscription
     * delivers.
     */
    private String specifedAddress;//指定的地址

    /**
     * 配置中心注册组
     */
    private String group;

    /**
     * 订阅目标的数据标识
     */
    private String dataId;

    /**
     * 地址控制器，控制获取可用地址
     */
    private AddressHandler addressHandler;

    public String getSpecifedAddress() {
        return specifedAddress;
    }

    public void setSpecifedAddress(String specifedAddress) {
        this.specifedAddress = specifedAddress;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setAddressHandler(AddressHandler addressHandler) {
        this.addressHandler = addressHandler;
    }

    /**
     * 初始化：订阅
     */
    public void init() {
        preSubscribe();

        // For example, dataId "order" gives the subscriber id "LoadBalance-ClientSide-order".
        String subscriberId = SUBSCRIBER_PREFFIX + dataId;
        SubscriberRegistration registration = new SubscriberRegistration(subscriberId, dataId);
        registration.setGroup(group);

        Subscriber subscriber = SubscriberRegistrar.register(registration);
        subscriber.setDataObserver(new SubscriberDataObserver() {
            @Override
            public void handleData(String dataId, List<Object> datas) {
                StringBuilder sb = new StringBuilder();
                sb.append("[").append(dataId).append("]可调用的目标地址列表为:").append("\n");
                if (null != datas) {
                    for (Object provider : datas) {
                        // Every pushed element is cast to String, so the data must consist of
                        // strings; a null push logs only the header line.
                        sb.append("  >>> ").append((String) provider).append("\n");
                    }
                }
                logger.warn(sb.toString());

                // A null push becomes an empty list, so the handler's whole list is replaced with
                // nothing rather than left as it was.
                List<String> urls = new ArrayList<String>();
                if (null != datas) {
                    for (Object serviceUrl : datas) {
                        urls.add((String) serviceUrl);
                    }
                }
                // An override of filterAddress can change or replace this fresh list before it
                // reaches the handler.
                List<String> addressList = filterAddress(urls);
                addressHandler.setAddressList(addressList);
            }
        });

        afterSubscribe();
    }

    /**
     * 订阅预处理（子类实现）
     */
    protected void preSubscribe() {
    }

    /**
     * 订阅后处理（子类实现）
     */
    protected void afterSubscribe() {
    }

    /**
     * 地址过滤（子类实现）
     */
    protected List<String> filterAddress(List<String> addrList) {
        return addrList;
    }

    @Override
    public String getAddress() {
        if (specifedAddress != null) {
            return specifedAddress;
        } else {
            return addressHandler.getAddress();
        }
    }

    @Override
    public String getAddress(Collection<String> excludedAddresses) {
        if (specifedAddress != null) {
            // The pinned address is used unless the caller excludes it; in that case null is
            // returned and the handler's list is not tried.
            return (excludedAddresses != null && excludedAddresses.contains(specifedAddress)) ? null : specifedAddress;
        } else {
            return addressHandler.getAddress(excludedAddresses);
        }
    }

    @Override
    public List<String> getAddressList() {
        // Returns the subscribed list even when specifedAddress is set, so it can differ from what
        // getAddress hands out.
        return addressHandler.getAddressList();
    }
}
