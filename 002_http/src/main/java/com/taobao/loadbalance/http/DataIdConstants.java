/*
 * Key prefixes; VDOMAIN extends HTTPBALANCE, giving "httpbalance.vdomain.".
 */
package com.taobao.loadbalance.http;

public class DataIdConstants {
    public static final String HTTPBALANCE = "httpbalance.";
    public static final String VDOMAIN = HTTPBALANCE + "vdomain.";
}
