/*
 * Picks a random address from the last list it was given, leaving out any excluded ones. The list
 * is kept and returned by reference, so later changes to it show up in the next pick.
 */
package com.taobao.loadbalance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * 地址随机路由控制器
 */
public class SimpleRandomRouter implements AddressHandler {
    /**
     * 随机对象
     */
    private Random random = new Random();

    /**
     * 地址列表
     */
    private List<String> addresses;

    @Override
    public void setAddressList(List<String> addressList) {
        addresses = addressList;
    }

    @Override
    public String getAddress() {
        return getAddress(null);
    }

    @Override
    public String getAddress(Collection<String> excludedAddresses) {
        // 没有地址列表
        if ((addresses == null) || (addresses.size() == 0)) {
            return null;
        }

        List<String> availables;
        if ((excludedAddresses == null) || excludedAddresses.isEmpty()) {
            availables = addresses;
        } else {
            // Exclusion works on a copy, so the stored list is left untouched. remove drops only
            // the first match, so an address listed twice stays eligible after one exclusion.
            availables = new ArrayList<String>();
            availables.addAll(addresses);
            for (String address : excludedAddresses) {
                availables.remove(address);
            }
        }

        if (availables.size() == 0) {// 所有地址都被排除
            return null;
        } else if (availables.size() == 1) {// 只有一个可用地址
            return availables.get(0);
        }

        // For example, [a, b, c] with b excluded leaves [a, c], and nextInt(2) chooses between
        // those two.
        int index = random.nextInt(availables.size());
        return availables.get(index);
    }

    @Override
    public List<String> getAddressList() {
        return addresses;
    }
}
