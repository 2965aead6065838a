/*
 * Holds the local host's IP, resolved once in the constructor, and leaves three things to
 * subclasses: how that IP becomes the address text, whether the address is a URL, and how it
 * converts to one. toString gives the subclass's formatted address.
 */
package com.taobao.loadbalance;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * 本机地址对象（子类决定发布的地址格式）
 */
public abstract class Address {
    /**
     * 本机IP
     */
    private final InetAddress ip;

    public Address() {
        InetAddress localHost;
        try {
            localHost = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            // A host name that does not resolve leaves the loopback address.
            localHost = InetAddress.getLoopbackAddress();
        }
        this.ip = localHost;
    }

    /**
     * 获取本机IP字符串
     */
    public String getIp() {
        // Gives the textual IP form of the address fixed at construction.
        return ip.getHostAddress();
    }

    /**
     * 由IP生成地址字符串
     */
    protected abstract String formAddress(InetAddress ip);

    public abstract boolean isURL();

    public abstract URL toURL();

    @Override
    public String toString() {
        return formAddress(ip);
    }
}
