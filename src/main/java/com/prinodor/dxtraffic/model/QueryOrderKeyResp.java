/*
 * Carries the getOrderKey reply: a result code and message, the order id, key and app package, the
 * carrier proxy's domain and port, the phone number and the key's effective duration. Each field
 * is set and read through plain accessors.
 */
package com.prinodor.dxtraffic.model;

/**
 * getOrderKey 接口返回
 */
public class QueryOrderKeyResp {
    private long result;
    private String msg;
    private String orderId;
    private String orderKey;
    private String appPackage;
    private String domain;
    /**
     * Kept as text, as the reply gives it; it has to be parsed before it can be used as a number
     * such as Constants.PROXY_PORT.
     */
    private String port;
    private String phone;
    /**
     * A boxed Long, so it is null until setKeyEffectiveDuration is called.
     */
    private Long keyEffectiveDuration;

    public long getResult() {
        return result;
    }

    public void setResult(long result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setKeyEffectiveDuration(Long keyEffectiveDuration) {
        this.keyEffectiveDuration = keyEffectiveDuration;
    }
}
