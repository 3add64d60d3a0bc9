/*
 * Holds an account and a token as two public fields.
 */
package com.prinodor.dxtraffic.model;

/**
 * socks5 套餐认证的账号与令牌
 */
public class UserCredentials {
    public String account;
    public String token;
}
