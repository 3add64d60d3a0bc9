package com.prinodor.dxtraffic.constants;

/**
 * 全局配置，运行时由 init、环境构建及订单查询写入
 */
public class Constants {
    //日志开关
    public static boolean IS_LOG_ON = false;
    //wifi下也使用代理
    public static boolean CONNECT_MODLE_WIFI = false;
    //接口地址
    public static String BASE_URL = "";
    //流量查询页面地址
    public static String BASE_H5_URL = "";
    //媒体id
    public static String APP_ID = "";
    //运营商应用id
    public static String DIANXIN_APP_ID = "";
    //订单id
    public static String PROXY_ORDER_ID = "";
    //订单密钥
    public static String PROXY_ORDER_KEY = "";
    //订单包名
    public static String PROXY_PACKGE_NAME = "";
    //运营商代理地址
    public static String PROXY_ADDRESS = "";
    //运营商代理端口
    public static int PROXY_PORT = 0;
    //本机号码
    public static String PROXY_PHONE = "";
}
