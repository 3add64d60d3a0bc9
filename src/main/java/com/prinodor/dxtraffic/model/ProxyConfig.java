package com.prinodor.dxtraffic.model;

/**
 * http 代理配置，name 为 X-Meteorq 头的值
 */
public class ProxyConfig {
    public String address;
    public int port;
    public String name;
}
