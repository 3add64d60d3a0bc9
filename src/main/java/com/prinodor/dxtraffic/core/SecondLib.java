/*
 * Runs the client side of a SOCKS5 handshake with a carrier proxy, plus the helpers around it.
 * Credential strings are built from Constants as an MD5 over order id, key and a caller string,
 * and are passed to getProxyResult. getProxyResult sends the greeting and the account/token
 * sub-negotiation on an open socket and fills a TrafficEvent from the 19-byte reply.
 * handleStepResult or handleProxyResult then turn that status into a description, send a CONNECT
 * through toConnectTarget using the same shared byte buffer, and report the outcome to TrafficLib.
 * initPath needs TrafficLib.mContext set before it runs; buildEnvirenment only rewrites static
 * Constants.
 */
package com.prinodor.dxtraffic.core;

import android.os.Environment;
import android.text.TextUtils;

import com.prinodor.dxtraffic.model.SocketProxyEvent;
import com.prinodor.dxtraffic.model.TrafficEvent;
import com.prinodor.dxtraffic.model.UserCredentials;
import com.prinodor.dxtraffic.utils.Md5Util;
import com.prinodor.dxtraffic.utils.LogUtils;
import com.prinodor.dxtraffic.utils.DeviceInfoUtils;
import com.prinodor.dxtraffic.utils.SpUtils;
import com.prinodor.dxtraffic.constants.Constants;
import com.prinodor.dxtraffic.http.HttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecondLib {
    /** 作为socket请求第一步的标记值 */
    private static final byte SOCKET_STEP1_VER = (byte) (0xff & 5); // socket版本
    private static final byte SOCKET_STEP1_NMERTHODS = (byte) (0xff & 1); // socket认证方式个数
    /**
     * 0xff & -127 is 129, so the byte sent is 0x81, which Java holds as -127. getProxyResult
     * switches on the server's chosen method against this same byte, so the constant must stay a
     * byte for that case to match.
     */
    private static final byte SOCKET_STEP1_MERTHODS = (byte) (0xff & -127); // socket支持的认证方式
    /** 作为socket请求第二步，账号密码认证的标记值 */
    private static final byte SOCKET_STEP2_VER = (byte) (0xff & 1); // socket版本
    /**
     * Indexed by a nibble from 0 to 15 in byte216String.
     */
    private static final char[] m16Char = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' }; // 十六进制字符

    /**
     * Null until initPath runs. Afterwards it holds the storage directory ending in "traffic",
     * with no trailing separator.
     */
    private static String mRootPath;

    public static String getRootPath() {
        return mRootPath;
    }

    /**
     * 确定SDCARD是否存在，扩展程序命名路径
     */
    public static void initPath() {
        // A path stored by an earlier run wins. The choice between external and internal storage
        // is therefore made once and kept, even if the card state later changes.
        String rootPath = SpUtils.getString(TrafficLib.mContext, "TRACFFIC_ROOT_PATH", "");
        if (TextUtils.isEmpty(rootPath)) { // sp为空的时候在去判断
            // External storage is used only when it reports MEDIA_MOUNTED; in every other state
            // the app's internal files directory is used.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断sdcard存在否
                mRootPath = Environment.getExternalStorageDirectory().toString() + File.separator;
            } else {
                mRootPath = TrafficLib.mContext.getFilesDir().getAbsolutePath() + File.separator;
            }
            // 设定文件存储根路径,创建存放文件夹
            mRootPath += "traffic";
            File file = new File(mRootPath);
            LogUtils.logDebug("initPath-1-" + mRootPath);
            if (!file.exists()) {
                // mkdirs also creates any missing parent directories.
                file.mkdirs();
            }

            SpUtils.putString(TrafficLib.mContext, "TRACFFIC_ROOT_PATH", mRootPath);
        } else {
            mRootPath = SpUtils.getString(TrafficLib.mContext, "TRACFFIC_ROOT_PATH", "");
        }
    }

    /**
     * 判断是否需要使用代理
     */
    public static boolean checkNeedProxy() {
        // When this flag is set the answer is true without checking connectivity or the proxy
        // address.
        if (Constants.CONNECT_MODLE_WIFI) {
            return true;
        }
        if (DeviceInfoUtils.isNetworkConnected(TrafficLib.mContext) && checkProxyAdrressCanUse()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断代理地址是否可用
     */
    public static boolean checkProxyAdrressCanUse() {
        // Only checks that an address string is set; nothing is resolved or contacted.
        if (TextUtils.isEmpty(Constants.PROXY_ADDRESS)) {
            return false;
        }
        return true;
    }

    /**
     * 生成http认证信息
     */
    public static String creatHttpMeteorq(String orderString) {
        // With order id A, key K, orderString x and package p, the hashed text is "A|K|x" and the
        // result is "1|A|p|" followed by its MD5.
        String pass = Constants.PROXY_ORDER_ID + "|" + Constants.PROXY_ORDER_KEY + "|" + orderString;
        String order = "1|" + Constants.PROXY_ORDER_ID + "|" + Constants.PROXY_PACKGE_NAME + "|" + Md5Util.md5(pass, true);
        LogUtils.logDebug("头部信息-1--" + pass);
        LogUtils.logDebug("头部信息-2-" + order);
        return order;
    }

    /**
     * 生成userAgent认证信息
     */
    public static String creatUaMeteorq() {
        // Same shape as the HTTP header but marked 2. It hashes app id and phone instead of a
        // caller string, and it is wrapped as Meteorq(...), the form switchUaString searches for.
        String pass = Constants.PROXY_ORDER_ID + "|" + Constants.DIANXIN_APP_ID+ "|" + Constants.PROXY_PHONE + "|" + Constants.PROXY_ORDER_KEY;
        String order = "2|" + Constants.PROXY_ORDER_ID + "|" + Constants.PROXY_PACKGE_NAME + "|" + Md5Util.md5(pass, true);
        LogUtils.logDebug("头部信息-1--" + pass);
        LogUtils.logDebug("头部信息-2-" + order);
        return "Meteorq(" + order + ")";
    }

    /**
     * 生成rtmp认证信息
     */
    public static String creatRtmpMeteorq() {
        String pass = Constants.PROXY_ORDER_ID + "|" + Constants.DIANXIN_APP_ID+ "|" + Constants.PROXY_PHONE + "|" + Constants.PROXY_ORDER_KEY;
        // Leaves out the package name, so the text after meteorq= reads 2|orderId|hash.
        String order = "2|" + Constants.PROXY_ORDER_ID + "|" + Md5Util.md5(pass, true);
        return "meteorq=" + order;
    }

    /**
     * 生成二元组认证信息
     */
    public static UserCredentials creatTupleEvent(String orderString) {
        UserCredentials credentials = new UserCredentials();
        // The account is orderId|package. The token is the same hash creatHttpMeteorq builds for
        // the same orderString.
        credentials.account = Constants.PROXY_ORDER_ID + "|" + Constants.PROXY_PACKGE_NAME;
        String pass = Constants.PROXY_ORDER_ID + "|" + Constants.PROXY_ORDER_KEY + "|" + orderString;
        credentials.token = Md5Util.md5(pass, true);
        LogUtils.logDebug("头部信息-1--" + credentials.account);
        LogUtils.logDebug("头部信息-2-" + pass + "-" + credentials.token);
        return credentials;
    }

    /**
     * Direct connection with no proxy handshake. Per Socket.connect, a connectTimeout of 0 waits
     * without limit, and an unresolved host makes connect throw.
     */
    public static Socket getCommenSocket(String addre, int port, int connectTimeout) throws IOException {
        LogUtils.logDebug("getProxySocket-不开启代理");
        LogUtils.logDebug("不使用定向流量能力，返回普通socket");
        InetSocketAddress dstSockAddr = new InetSocketAddress(addre, port);
        Socket socket = new Socket();
        socket.connect(dstSockAddr, connectTimeout);
        return socket;
    }

    /**
     * 认证socket权限
     */
    public static int getProxyResult(byte[] sendBytes, UserCredentials credentials, InputStream clientInput, OutputStream clientOutput, TrafficEvent trafficEvent) throws IOException {
        // Empty credentials stop before any byte is written, leaving the socket untouched.
        if (TextUtils.isEmpty(credentials.account) || TextUtils.isEmpty(credentials.token)) {
            return TrafficLib.TRAFFIC_STATUS_FAILED;
        }
        /** 认证第一步 */
        sendBytes[0] = SOCKET_STEP1_VER;
        sendBytes[1] = SOCKET_STEP1_NMERTHODS;
        sendBytes[2] = SOCKET_STEP1_MERTHODS;
        clientOutput.write(sendBytes, 0, 3);
        clientOutput.flush();
        // The reply is the version followed by the chosen method. If the proxy picks any method
        // other than 0x81, no credentials are sent, and that method byte is returned as the
        // result.
        checkSocketIsOk(clientInput, sendBytes, 0, 2);
        switch (sendBytes[1]) {
            case SOCKET_STEP1_MERTHODS: // 使用套餐账号密码验证
                /** 认证第二步 */
                sendBytes[0] = SOCKET_STEP2_VER;
                // Sub-negotiation layout: version 1, account length, account bytes, token length,
                // token bytes. Each length sits right after the field before it, so the token
                // length is at index 2 + account length.
                sendBytes[1] = (byte) credentials.account.length();
                System.arraycopy(credentials.account.getBytes("UTF-8"), 0, sendBytes, 2, sendBytes[1]);
                sendBytes[1 + 1 + sendBytes[1]] = (byte) credentials.token.length();
                System.arraycopy(credentials.token.getBytes("UTF-8"), 0, sendBytes, 2 + 1 + sendBytes[1], sendBytes[1 + 1 + sendBytes[1]]);
                clientOutput.write(sendBytes, 0, 2 + 1 + sendBytes[1] + sendBytes[1 + 1 + sendBytes[1]]);
                clientOutput.flush();
                // The reply is a fixed 19 bytes. Byte 1 is the status and byte 2 the order status.
                // Bytes 3 to 6 hold the order balance and bytes 7 to 10 today's use, each a 4-byte
                // little-endian int. Bytes 11 to 18 hold the activity balance as an 8-byte
                // little-endian long.
                checkSocketIsOk(clientInput, sendBytes, 0, 19);
                // Only status 0, -2 and -8 (254 and 248 as unsigned bytes) carry balances; other
                // statuses leave trafficEvent's fields as they were.
                if (sendBytes[1] == 0 || sendBytes[1] == (byte) (0xff & 254) || sendBytes[1] == (byte) (0xff & 248)) {// 还有一定的余额可以监控
                    trafficEvent.orderStatus = sendBytes[2];
                    trafficEvent.orderBalance = byteTuple2Kb(sendBytes, 2 + 1, 4);
                    trafficEvent.todayUsedFlow = byteTuple2Kb(sendBytes, 2 + 1 + 4, 4);
                    trafficEvent.activityFlowBalance = getActiveFlowBalance(sendBytes, 2 + 1 + 8, 8);
                }
                break;
        }
        // The signed status byte is returned, so 254 comes back as -2; callers compare it with
        // TrafficLib's status codes.
        int resultCode = sendBytes[1];
        LogUtils.logDebug("getProxyResult-1-" + resultCode + "-" + trafficEvent.toString());
        return resultCode;
    }

    /**
     * 转换UA字符串
     */
    public static String switchUaString(String uaString, String newUa) {
        LogUtils.logDebug("switchUaString-1-旧的UA字符串是：" + uaString);
        // If uaString is null or empty, the result is newUa alone.
        String newUaString = newUa;// 初始化新ua
        if (!TextUtils.isEmpty(uaString)) {
            try {
                // Matches Meteorq(2|a|b|c), where a and b allow letters, digits and dots and c
                // allows only letters and digits. This is the shape creatUaMeteorq produces when
                // the order id and package fit those classes.
                Pattern p = Pattern.compile("(Meteorq\\(2\\|([a-zA-Z0-9\\.]+\\|){2}[a-zA-Z0-9]+\\))");
                StringBuffer str = new StringBuffer();
                Matcher m = p.matcher(uaString);
                LogUtils.logDebug("switchUaString-2-");
                if (m.find()) {
                    // Only the first match is replaced, and appendTail keeps the rest of the
                    // string. appendReplacement reads $ and \ in newUa as group references and
                    // escapes; an exception from that lands in the catch, which appends newUa
                    // instead.
                    m.appendReplacement(str, newUa);
                    m.appendTail(str);
                    return str.toString();
                } else {
                    // Without an existing Meteorq(2|...) token, the new one is appended after a
                    // single space.
                    newUaString = uaString + " " + newUa;
                    LogUtils.logDebug("switchUaString-3-" + newUaString);
                }
            } catch (Exception e) {
                LogUtils.logError("修改替换UA失败-" + e);
                newUaString = uaString + " " + newUa;
            }
        }
        LogUtils.logDebug("switchUaString-4-" + newUaString);
        return newUaString;
    }

    /**
     * 检查流量连接状态
     *
     * @param whereToStart 开始读取buffer的位置
     * @param needCheckSize 需要检查的buffer的长度
     * @throws IOException
     */
    private static void checkSocketIsOk(InputStream clientInput, byte[] buffer, int whereToStart, int needCheckSize) throws IOException {
        // Reads until needCheckSize bytes are at whereToStart, since the network may deliver them
        // in several segments. A return of -1 (end of stream) or 0 aborts the handshake with an
        // IOException.
        int checkedLength = 0;
        int totalCheckedLength = 0;
        while (totalCheckedLength < needCheckSize) {
            checkedLength = clientInput.read(buffer, whereToStart + totalCheckedLength, needCheckSize - totalCheckedLength);
            if (checkedLength <= 0) {
                throw new IOException("socks5认证过程突然断开");
            }
            totalCheckedLength += checkedLength;
        }
    }

    /**
     * 将从指定开始点开始的连续数目个字节，转换为数字
     *
     * @param bytes 输入字节数组
     * @param whereToStart 从第几个字节开始计算值
     * @param length 计算数字的字节连续长度
     */
    private static int byteTuple2Kb(byte[] bytes, int whereToStart, int length) {
        // Little-endian: the byte at whereToStart is the lowest. For example, 0x10 0x27 0x00 0x00
        // gives 0x2710 = 10000. Four bytes fill all 32 bits, so a top byte of 0x80 or more makes
        // the result negative. An index past the array returns 0.
        int positionInBytes = 0;
        int resultTuple2Kb = 0;
        try {
            for (int i = whereToStart; i < whereToStart + length; i++) {

                if (i - whereToStart <= 0) {
                    positionInBytes = (bytes[i] & (0xff));
                    resultTuple2Kb |= positionInBytes;
                } else {
                    positionInBytes = (bytes[i] & (0xff)) << (8 * (i - whereToStart));
                    resultTuple2Kb |= positionInBytes;
                }
            }
        } catch (Exception e) {
            LogUtils.logError("字节数组转换成功数字（低位在前，高位在后）失败-" + e);
            return 0;
        }
        return resultTuple2Kb;
    }

    /**
     * 将从指定开始点开始的连续数目个字节，转换为数字
     *
     * @param bytes 输入字节数组
     * @param whereToStart 从第几个字节开始计算值
     * @param length 计算数字的字节连续长度
     */
    private static long getActiveFlowBalance(byte[] bytes, int whereToStart, int length) {
        // Same little-endian reading as byteTuple2Kb, but into a long. 0xffL keeps shifts of 32
        // bits or more from wrapping, so eight bytes fill the whole long.
        long positionInBytes = 0;
        long resultTuple2Kb = 0;
        try {
            for (int i = whereToStart; i < whereToStart + length; i++) {

                if (i - whereToStart <= 0) {
                    positionInBytes = (bytes[i] & (0xff));
                    resultTuple2Kb |= positionInBytes;
                } else {
                    positionInBytes = (bytes[i] & (0xffL)) << (8 * (i - whereToStart));
                    resultTuple2Kb |= positionInBytes;
                }
            }
        } catch (Exception e) {
            LogUtils.logError("字节数组转换成功数字（低位在前，高位在后）失败-" + e);
            return 0;
        }
        return resultTuple2Kb;
    }

    /**
     * 广播结果，通过反射调用TrafficLib的showTraffic
     *
     * @param reason
     * @param event
     */
    public static void broadResult(int reason, TrafficEvent event) {

        try {
            // Calls showTraffic on a new TrafficLib built by its no-argument constructor, not on
            // TrafficLib.getInstance() as the handlers below do. Any failure is printed and
            // swallowed, so the caller never sees it.
            Class<?> trafficLibClass = Class.forName("com.prinodor.dxtraffic.core.TrafficLib");
            Object trafficLib = trafficLibClass.newInstance();

            trafficLibClass.getDeclaredMethod("showTraffic",
                    int.class, TrafficEvent.class).invoke
                    (trafficLib, reason, event);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 处理请求目的地址
     */
    public static SocketProxyEvent toConnectTarget(byte[] sendBytes, int addressType, String address, int port, InputStream clientInput, OutputStream clientOutput)
            throws IOException {
        /** 处理请求目的地址的第二步 */
        sendBytes[0] = SOCKET_STEP1_VER; // 版本
        // Request header is version 5, command 1 (CONNECT), a reserved 0, then the address type.
        // For type 3, host a.com and port 443, the bytes are 05 01 00 03 05 'a' '.' 'c' 'o' 'm' 01
        // BB. sendByteLength becomes 4 + 5 + 1 = 10, and 12 bytes are written.
        sendBytes[1] = 1; // 连接命令
        sendBytes[2] = 0; // 预留位
        sendBytes[3] = (byte) addressType;
        int sendByteLength = 3 + 1;
        switch (addressType) {
            case 1: // IP v4 address
            case 3: // Domain name
                // For types 1 and 3 the address goes out as a length byte followed by its UTF-8
                // bytes. Any other type sends no address bytes, so the port follows the type byte
                // directly.
                sendBytes[3 + 1] = (byte) address.getBytes("UTF-8").length;
                System.arraycopy(address.getBytes("UTF-8"), 0, sendBytes, sendByteLength + 1, sendBytes[sendByteLength]);
                sendByteLength += sendBytes[sendByteLength] + 1;
                break;
        }
        // The port is written big-endian: high byte first, then low byte.
        sendBytes[sendByteLength] = (byte) (port >> 8);
        sendBytes[sendByteLength + 1] = (byte) (port & 0xff);
        clientOutput.write(sendBytes, 0, sendByteLength + 2);
        clientOutput.flush();
        /** 读取连接目标结报 */
        checkSocketIsOk(clientInput, sendBytes, 0, 4);
        SocketProxyEvent socketProxyEvent = new SocketProxyEvent();
        socketProxyEvent.reply = sendBytes[1];
        socketProxyEvent.addressType = sendBytes[3];
        // The bound address and port follow whatever the reply, so a retry on this socket reads
        // its own reply.
        {
            // An address type other than 1, 3 or 4 reads no address and leaves address unset; the
            // next two bytes are then taken as the port.
            switch (sendBytes[3]) {
                case 1: // IP v4 address
                    checkSocketIsOk(clientInput, sendBytes, 0, 4);
                    socketProxyEvent.address = byteTuple2Ip4(sendBytes, 0, 4);
                    break;
                case 4: // IP v6 address
                    checkSocketIsOk(clientInput, sendBytes, 0, 16);
                    socketProxyEvent.address = byteTuple2Ip6(sendBytes, 0, 16);
                    break;
                case 3: // Domain name
                    checkSocketIsOk(clientInput, sendBytes, 0, 1);
                    int domainLength = sendBytes[0] & 0xff;
                    // The length byte plus the name must fit in the buffer, and the server can
                    // announce up to 255 bytes.
                    if (domainLength + 1 > sendBytes.length) {
                        throw new IOException("socks5返回的域名长度超出缓冲区");
                    }
                    int domainRead = 0;
                    // Loops like checkSocketIsOk, because the name may arrive in several reads.
                    // Reading starts at index 1 so the length byte at index 0 is kept.
                    while (domainRead < domainLength) {
                        int n = clientInput.read(sendBytes, 1 + domainRead, domainLength - domainRead);
                        if (n <= 0) {
                            throw new IOException("socks5认证过程突然断开");
                        }
                        domainRead += n;
                    }
                    socketProxyEvent.address = new String(sendBytes, 1, domainLength, "UTF-8");
                    break;
            }
            checkSocketIsOk(clientInput, sendBytes, 0, 2);
            LogUtils.logDebug("toConnectTarget-2-" + socketProxyEvent.addressType);
            // The port follows the address and is read big-endian from index 0.
            socketProxyEvent.port = byte2Port(sendBytes, 0, 2);
            LogUtils.logDebug("toConnectTarget-3-" + socketProxyEvent.toString());
        }
        return socketProxyEvent;
    }

    /**
     * 将4字节的数组转换成IPv4地址
     */
    public static String byteTuple2Ip4(byte[] bytes, int whereToStart, int length) {
        if (length == 4) {
            try {
                StringBuilder sb = new StringBuilder("");
                for (int i = whereToStart; i < length + whereToStart; i++) {
                    sb.append(bytes[i] & 0xff);
                    if (i < whereToStart + length - 1) {
                        sb.append(".");
                    }
                }
                return sb.toString();
            } catch (Exception e) {
                LogUtils.logError("转换IPv4地址失败-" + e);
                return -1 + "." + -1 + "." + -1 + "." + -1;
            }
        } else {
            return -1 + "." + -1 + "." + -1 + "." + -1;
        }
    }

    /**
     * 将16字节的数组转换成IPv6地址
     */
    public static String byteTuple2Ip6(byte[] bytes, int whereToStart, int length) {
        if (length == 16) {
            try {
                // The 16 bytes first become 32 hex characters with no zero compression.
                StringBuilder sb = new StringBuilder(byte216String(bytes, whereToStart, length));
                int count = 0;
                // A colon goes before every fourth hex digit from 4 to 28, so there are seven
                // colons. count shifts each position by the colons already inserted: the second
                // colon goes at 9, not 8. The result looks like "2001:0db8:...".
                for (int i = 4; i < 32; i += 4) {
                    sb.insert(i + count, ":");
                    count++;
                }
                return sb.toString();
            } catch (Exception e) {
                LogUtils.logError("转换IPv6地址失败-" + e);
                return -1 + ":" + -1 + ":" + -1 + ":" + -1 + ":" + -1 + ":" + -1 + ":" + -1 + ":" + -1;
            }
        } else {
            return -1 + ":" + -1 + ":" + -1 + ":" + -1 + ":" + -1 + ":" + -1 + ":" + -1 + ":" + -1;
        }
    }

    /**
     * 将字节数组转变为相应的16进制的字符串表示
     */
    public static String byte216String(byte[] bArr, int whereToStart, int length) {
        if (bArr == null) {
            return null;
        } else {
            try {
                // Each byte becomes two lowercase hex digits, high nibble first.
                StringBuilder sb = new StringBuilder(length * 2);
                // 两个字符表示一个字节，因此字节数组长度是字符串长度除以2
                for (int i = whereToStart; i < length + whereToStart; i++) {
                    // Masking after the shift strips sign extension. The byte 0xAB (Java -85)
                    // shifts to -6, and & 0xf turns that into 10, giving "ab".
                    sb.append(m16Char[(bArr[i] >> 4) & 0xf]).append(m16Char[bArr[i] & 0xf]);
                }
                return sb.toString();
            } catch (Exception e) {
                LogUtils.logError("转换成十六进制字符串失败-" + e);
                return "";
            }
        }
    }

    /**
     * 将从指定开始点开始的连续数目个字节，转换为数字
     *
     * @param bytes 输入字节数组
     * @param whereToStart 从第几个字节开始计算值
     * @param length 整个编号的总长度
     */
    public static int byte2Port(byte[] bytes, int whereToStart, int length) {
        // Big-endian: with whereToStart 0 and bytes 0x1F 0x90, the first byte is shifted by 8 and
        // the second by 0, giving 8080.
        int positionInBytes = 0;
        int resultTuple2Kb = 0;
        try {
            for (int i = whereToStart; i < whereToStart + length; i++) {

                if (length - i - 1 <= 0) {
                    positionInBytes = (bytes[i] & (0xff));
                    resultTuple2Kb |= positionInBytes;
                } else {
                    positionInBytes = (bytes[i] & (0xff)) << (8 * (length - i - 1));
                    resultTuple2Kb |= positionInBytes;
                }
            }
        } catch (Exception e) {
            LogUtils.logError("字节数组转换成功数字（低位在后，高位在前）失败-" + e);
            return 0;
        }
        return resultTuple2Kb;
    }

    /**
     * 分析拿到的流量结果-并处理、 创建定向流量的socket
     */
    public static Socket handleStepResult(int trafficStatus, byte[] sendBytes, String tatgetHost, int port, Socket socket, final TrafficEvent event) throws IOException {
        // Maps the handshake status to a description and a status to report. Only SUCCESS, or
        // ORDERKET_OVERTIME after a successful order recheck, goes on to CONNECT to the target
        // over the same socket.
        InputStream clientInput = socket.getInputStream();
        OutputStream clientOutput = socket.getOutputStream();
        int proxyStatus = TrafficLib.TRAFFIC_STATUS_FAILED;
        boolean needConnectTarget = false;
        // A trafficStatus not covered here keeps proxyStatus at FAILED and leaves description
        // unchanged, so no CONNECT is sent and FAILED is reported.
        switch (trafficStatus) {
            case TrafficLib.TRAFFIC_STATUS_UNKNOW:
                event.description = "代理失败：未知原因";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_UNKNOW;
                break;
            case TrafficLib.TRAFFIC_STATUS_ORDER_NOTOK:
                event.description = "代理失败：订单不可用";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_ORDER_NOTOK;
                break;
            case TrafficLib.TRAFFIC_STATUS_SYSTEM_BUSY:
                event.description = "代理失败：系统繁忙";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_SYSTEM_BUSY;
                break;
            case TrafficLib.TRAFFIC_STATUS_ORDER_FREEZE:
                event.description = "代理失败：订单被冻结";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_ORDER_FREEZE;
                break;
            case TrafficLib.TRAFFIC_STATUS_ORDERID_ERROR:
                event.description = "代理失败：订单ID错误或者过期";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_ORDERID_ERROR;
                break;
            case TrafficLib.TRAFFIC_STATUS_VERSION_ERROR:
                event.description = "代理失败：版本号错误";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_VERSION_ERROR;
                break;
            case TrafficLib.TRAFFIC_STATUS_FAILED:
                event.description = "代理失败：鉴权验证不通过";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_FAILED;
                break;
            case TrafficLib.TRAFFIC_STATUS_ORDERKET_OVERTIME:
                needConnectTarget = true;
                proxyStatus = TrafficLib.TRAFFIC_STATUS_ORDERKET_OVERTIME;
                event.description = "订单key过期，进行第二次链接";
                // Rechecks the order over HTTP. On success the target is connected on the same
                // socket; on failure the outcome is reported as -7.
                boolean reResult = HttpClient.startCheckOrder();
                if (reResult) {// 第二次的请求结果更新
                } else {// 重新连接结束
                    needConnectTarget = false;
                    proxyStatus = TrafficLib.TRAFFIC_STATUS_FAILED;
                    event.description = "代理失败：鉴权验证不通过";
                }
                break;
            case TrafficLib.TRAFFIC_STATUS_SUCCESS:
                needConnectTarget = true;
                event.description = "代理成功";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_SUCCESS;
                break;
        }
        if (needConnectTarget) {// 代理成功的情况下才需要创建这个socket使用，否则就直接返回null
            // Always sends address type 3, so tatgetHost goes out as a name even when it is an IP
            // literal.
            SocketProxyEvent proxyEvent = toConnectTarget(sendBytes, 3, tatgetHost, port, clientInput, clientOutput);
            LogUtils.logDebug("handleStepResult-1-" + proxyEvent.toString());
            needConnectTarget = (proxyEvent.reply == 0);
            if (proxyEvent.reply == 0) {
                // showTraffic runs exactly once on each path out of this method. On a retry the
                // inner call reports, and the outer frame only returns what the inner one gives
                // back.
                TrafficLib.getInstance().showTraffic(proxyStatus, event);
                return socket;
            } else if (proxyEvent.reply != 3) {
                // Any reply other than 0 or 3 (network unreachable in SOCKS5) re-runs the whole
                // method with the same arguments. For the overtime status, startCheckOrder is
                // called again and another CONNECT goes out on the same socket. This repeats until
                // the reply is 0 or 3, or until an IOException ends it.
                return handleStepResult(trafficStatus, sendBytes, tatgetHost, port, socket, event);// 重新连接
            }
        }
        LogUtils.logDebug("handleStepResult-2-" + needConnectTarget);
        // Reached on a failure status, a failed recheck or reply 3. The socket is not closed here,
        // and the caller gets null.
        TrafficLib.getInstance().showTraffic(proxyStatus, event);
        return null;
    }

    /**
     * 分析拿到的流量结果-并处理、 返回连接目标的结果
     */
    public static SocketProxyEvent handleProxyResult( int trafficStatus, byte[] sendBytes, String tatgetHost, int port, Socket socket, final TrafficEvent event) throws IOException {
        // Same status mapping as handleStepResult, but returns the CONNECT reply with its bound
        // address and port instead of the socket. It does not retry: any nonzero reply is reported
        // and null is returned.
        InputStream clientInput = socket.getInputStream();
        OutputStream clientOutput = socket.getOutputStream();
        int proxyStatus = TrafficLib.TRAFFIC_STATUS_FAILED;
        boolean needConnectTarget = false;
        switch (trafficStatus) {
            case TrafficLib.TRAFFIC_STATUS_UNKNOW:
                event.description = "代理失败：未知原因";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_UNKNOW;
                break;
            case TrafficLib.TRAFFIC_STATUS_ORDER_NOTOK:
                event.description = "代理失败：订单不可用";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_ORDER_NOTOK;
                break;
            case TrafficLib.TRAFFIC_STATUS_SYSTEM_BUSY:
                event.description = "代理失败：系统繁忙";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_SYSTEM_BUSY;
                break;
            case TrafficLib.TRAFFIC_STATUS_ORDER_FREEZE:
                event.description = "代理失败：订单被冻结";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_ORDER_FREEZE;
                break;
            case TrafficLib.TRAFFIC_STATUS_ORDERID_ERROR:
                event.description = "代理失败：订单ID错误或者过期";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_ORDERID_ERROR;
                break;
            case TrafficLib.TRAFFIC_STATUS_VERSION_ERROR:
                event.description = "代理失败：版本号错误";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_VERSION_ERROR;
                break;
            case TrafficLib.TRAFFIC_STATUS_FAILED:
                event.description = "代理失败：鉴权验证不通过";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_FAILED;
                break;
            case TrafficLib.TRAFFIC_STATUS_ORDERKET_OVERTIME:
                needConnectTarget = true;
                proxyStatus = TrafficLib.TRAFFIC_STATUS_ORDERKET_OVERTIME;
                event.description = "订单key过期，进行第二次链接";
                boolean reResult = HttpClient.startCheckOrder();
                if (reResult) {// 第二次的请求结果更新
                } else {// 重新连接结束
                    needConnectTarget = false;
                    proxyStatus = TrafficLib.TRAFFIC_STATUS_FAILED;
                    event.description = "代理失败：鉴权验证不通过";
                }
                break;
            case TrafficLib.TRAFFIC_STATUS_SUCCESS:
                needConnectTarget = true;
                event.description = "代理成功";
                proxyStatus = TrafficLib.TRAFFIC_STATUS_SUCCESS;
                break;
        }
        if (needConnectTarget) {// 代理成功的情况下才需要连接目标，否则就直接返回null
            SocketProxyEvent proxyEvent = toConnectTarget(sendBytes, 3, tatgetHost, port, clientInput, clientOutput);
            LogUtils.logDebug("handleStepResult-1-" + proxyEvent.toString());
            needConnectTarget = (proxyEvent.reply == 0);
            if (proxyEvent.reply == 0) {
                TrafficLib.getInstance().showTraffic(proxyStatus, event);
                return proxyEvent;
            } else if (proxyEvent.reply != 3) {
            }
        }
        LogUtils.logDebug("handleStepResult-2-" + needConnectTarget);
        TrafficLib.getInstance().showTraffic(proxyStatus, event);
        return null;
    }

    /**
     * 切换sdk测试环境或者线上环境
     *
     * @param isDevelop 传递参数为true的话，将使用测试环境；传递为false的话，将使用线上环境
     */
    public static void buildEnvirenment(boolean isDevelop) {
        // Both branches set the same three constants, so a later call fully replaces what an
        // earlier call set.
        if (isDevelop) {
            Constants.BASE_URL = "http://203.0.113.25:8091/";
            Constants.BASE_H5_URL = "http://h5-test.example/liuliangsdk/index.html#/index?appid=";
            Constants.DIANXIN_APP_ID = "YOUR_DIANXIN_APP_ID";
        } else {
            Constants.DIANXIN_APP_ID = "YOUR_DIANXIN_APP_ID";
            Constants.BASE_URL = "https://api.example/";
            Constants.BASE_H5_URL = "https://h5.example/index.html#/index?appid=";
        }
        // 系统属性 dxtraffic.base.url 指向另一台服务器（如本机的替身后端）
        String baseUrl = System.getProperty("dxtraffic.base.url");
        // Checked after both branches, so it overrides either one. baseUrl should end in a slash,
        // because the h5 path is appended to it directly.
        if (!TextUtils.isEmpty(baseUrl)) {
            Constants.BASE_URL = baseUrl;
            Constants.BASE_H5_URL = baseUrl + "h5/index.html#/index?appid=";
        }
    }

}
