/*
 * Records the outcome of a SOCKS5 connect: the reply code, the address type, and the address and
 * port, with a toString for printing.
 */
package com.prinodor.dxtraffic.model;

/**
 * socks5 连接目标的应答
 */
public class SocketProxyEvent {
    //应答码，0为成功
    public int reply;
    //地址类型：1 IPv4，3 域名，4 IPv6
    public int addressType;
    public String address;
    public int port;

    @Override
    public String toString() {
        return "SocketProxyEvent{reply=" + reply + ", addressType=" + addressType + ", address=" + address + ", port=" + port + "}";
    }
}
