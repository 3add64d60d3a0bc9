/*
 * Builds an RTMP URL that goes through a proxy address, keeping the source address after the proxy
 * host and adding token, type and meteorq as query parameters.
 */
package com.prinodor.dxtraffic.model;

/**
 * 经代理地址转发的 rtmp 直播地址
 */
public class RtmpAddress {
    private String proxyAddress;
    private String rtmpAddress;
    private String token;
    private String type;
    private String meteorq;

    public RtmpAddress(String proxyAddress, String rtmpAddress, String token, String type, String meteorq) {
        this.proxyAddress = proxyAddress;
        this.rtmpAddress = rtmpAddress;
        this.token = token;
        this.type = type;
        this.meteorq = meteorq;
    }

    /**
     * rtmp://代理地址/原地址(去掉协议头)，带上 token、type 及 meteorq 认证参数
     */
    public String getUrl() {
        String target = rtmpAddress.replaceFirst("^rtmp://", "");
        return "rtmp://" + proxyAddress + "/" + target + (target.contains("?") ? "&" : "?")
                + "token=" + token + "&type=" + type + "&" + meteorq;
    }
}
